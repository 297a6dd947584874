// Stand-in for the ABTO VoIP SDK (org.abtollc.*), which no registry serves: only what this app
// calls.
package org.abtollc.utils.codec;

/** The codecs whose priority the app sets. */
public enum Codec {
    PCMU, PCMA, H264, H263_1998
}
