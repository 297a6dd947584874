// Stand-in for the ABTO VoIP SDK (org.abtollc.*), which no registry serves: only what this app
// calls.
package org.abtollc.utils;

/** The SDK's log settings. */
public class Log {

    private static int logLevel;
    private static boolean useFile;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setUseFile(boolean use) {
        useFile = use;
    }
}
