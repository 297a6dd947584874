// Stand-in for the ABTO VoIP SDK (org.abtollc.*), which no registry serves: only what this app
// calls. It sends no SIP.
package org.abtollc.sdk;

import org.abtollc.utils.codec.Codec;

import java.util.EnumMap;
import java.util.Map;

/** The phone's settings and SIP accounts. */
public class AbtoPhoneCfg {

    public enum SignalingTransportType { UDP }

    private String licenseUserId;
    private String licenseKey;
    private final Map<Codec, Short> codecPriorities = new EnumMap<>(Codec.class);
    private int sipPort;
    private SignalingTransportType signallingTransport;
    private long nextAccountId = 0;

    String getLicenseUserId() {
        return licenseUserId;
    }

    public void setLicenseUserId(String licenseUserId) {
        this.licenseUserId = licenseUserId;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public void setCodecPriority(Codec codec, short priority) {
        codecPriorities.put(codec, priority);
    }

    public void setSipPort(int sipPort) {
        this.sipPort = sipPort;
    }

    public void setSignallingTransport(SignalingTransportType transport) {
        this.signallingTransport = transport;
    }

    /** Keeps the account and returns its new id. */
    public long addAccount(String domain, String proxy, String user, String password, String authId,
                           String displayName, int expire, boolean isDefault) {
        System.out.println("AbtoPhoneCfg: account " + user + "@" + domain + " kept as " + nextAccountId);
        return nextAccountId++;
    }
}
