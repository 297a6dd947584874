// Stand-in for the ABTO VoIP SDK (org.abtollc.*), which no registry serves: only what this app
// calls. It sends no SIP.
package org.abtollc.sdk;

import android.app.Application;

/** The application that owns the one phone of the app. */
public class AbtoApplication extends Application {

    private AbtoPhone abtoPhone;

    public synchronized AbtoPhone getAbtoPhone() {
        if (abtoPhone == null) abtoPhone = new AbtoPhone();
        return abtoPhone;
    }
}
