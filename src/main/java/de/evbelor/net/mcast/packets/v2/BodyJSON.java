package de.evbelor.net.mcast.packets.v2;

import de.evbelor.net.mcast.utils.MCastTools;

import java.nio.charset.StandardCharsets;

import static de.evbelor.net.mcast.utils.MCastGlobals.*;

/**
 * The Class BodyJSON.
 * 
 * 
 */
public class BodyJSON extends EpDatagramBody {

    /**
     * The text from offset up to length, which, as for BodyConfig, is an end index into data.
     */
    public BodyJSON(byte[] data, int offset, int length) {
        int end = Math.min(length, data.length);
        setProperty(BODY_JSON_DATA, offset < end ? new String(MCastTools.getBytes(data, offset, end - offset), StandardCharsets.UTF_8) : "");
    }

    @Override
    public byte[] getBytes() {
        return new byte[0];
    }

    @Override
    public String getDescription() {
        return getPropertyString(BODY_JSON_DATA);
    }

    @Override
    public int getLength(){
        return BMX_MCAST_MAX_PAYLOAD_VERSION2;
    }
}
