package de.evbelor.net.mcast.packets.v2;

import de.evbelor.net.mcast.utils.MCastTools;

import java.net.InetAddress;
import java.net.UnknownHostException;

import static de.evbelor.net.mcast.utils.MCastGlobals.*;

/**
 * The body of the beacon this side sends: the 144-byte layout BodyBeaconEP parses, with this
 * machine's host name in the name field and every other field zero.
 */
public class BodyBeaconApplication extends EpDatagramBody {

    public static BodyBeaconApplication getInstance(){
        BodyBeaconApplication body = new BodyBeaconApplication();
        String name = "";
        try {
            name = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        body.setProperty(BODY_BEACON_NAME, name.length() > BMX_MAX_SYSNAME_LENGTH ? name.substring(0, BMX_MAX_SYSNAME_LENGTH) : name);
        return body;
    }

    @Override
    public byte[] getBytes() {
        byte[] bytes = new byte[144];
        MCastTools.setString(getPropertyString(BODY_BEACON_NAME), bytes, 8, BMX_MAX_SYSNAME_LENGTH);
        return bytes;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public int getLength(){
        return BMX_MCAST_MAX_PAYLOAD_VERSION2;
    }
}
