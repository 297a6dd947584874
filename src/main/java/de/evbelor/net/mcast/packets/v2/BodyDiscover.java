/*
 * Builds the ten-byte discover body: the all-types value at bytes 0 and 1, a random int at bytes 2
 * to 5, and zeros after that.
 */
package de.evbelor.net.mcast.packets.v2;

import de.evbelor.net.mcast.utils.MCastTools;

import java.util.Random;

import static de.evbelor.net.mcast.utils.MCastGlobals.*;

/**
 * The Class BodyDiscover.
 * 
 * 
 */
public class BodyDiscover extends EpDatagramBody {

    public BodyDiscover(short sysType) {
        
       
    }
    
    
    public static BodyDiscover getInstance(){
        return new BodyDiscover(BMX_MCAST_TYPE_ALL);
    }
  
    @Override
    public byte[] getBytes() {
        int bytesSize = 10;
        // A new random value is drawn on every call, so two calls on the same body give different
        // bytes.
        int magic = new Random().nextInt();
        
        byte[] bytes = new byte[bytesSize];
        MCastTools.setShort(BMX_MCAST_TYPE_ALL, bytes, 0);
        MCastTools.setInt(magic, bytes, 2);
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
