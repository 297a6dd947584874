// Stand-in for the ABTO VoIP SDK (org.abtollc.*), which no registry serves: only what this app
// calls. It sends no SIP.
package org.abtollc.sdk;

import android.os.RemoteException;

/**
 * The phone. The stand-in has no licence server to ask, so initialize always refuses the licence
 * and the phone never becomes active.
 */
public class AbtoPhone {

    /** Told of each incoming call. */
    public interface OnIncomingCallListener {
        void onIncomingCall(int callId, String remoteContact);
    }

    private final AbtoPhoneCfg config = new AbtoPhoneCfg();
    private boolean active = false;
    private OnIncomingCallListener incomingCallListener;

    public boolean isActive() {
        return active;
    }

    public AbtoPhoneCfg getConfig() {
        return config;
    }

    public void initialize(boolean foreground) {
        System.out.println("AbtoPhone: licence refused for user " + config.getLicenseUserId() + ", phone stays inactive");
    }

    public void restartSip() {
        if (!active) {
            System.out.println("AbtoPhone: not active, no account registered");
        }
    }

    public void setIncomingCallListener(OnIncomingCallListener listener) {
        this.incomingCallListener = listener;
    }

    public void sendTone(int callId, char tone) throws RemoteException {
        System.out.println("AbtoPhone: call " + callId + " tone " + tone);
    }
}
