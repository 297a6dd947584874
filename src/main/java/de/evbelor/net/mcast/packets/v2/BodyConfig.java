package de.evbelor.net.mcast.packets.v2;

import de.evbelor.net.mcast.utils.MCastTools;

import static de.evbelor.net.mcast.utils.MCastGlobals.*;

/**
 * The Class BodyConfig.
 * 
 * 
 */
public class BodyConfig extends EpDatagramBody  {

    
    /**
     * Only reachable through getInstance, whose anonymous subclass supplies the serialising
     * getBytes.
     */
    private BodyConfig(){
        // used by getInstance
    }
        
    /**
     * Layout is version byte, then type byte. For BMX_MCAST_CONFIG_TYPE_CHANGED, four bytes are
     * skipped and the key text runs up to length. length is an end index into data, not a count
     * from offset.
     */
    public BodyConfig(byte[] data,int offset,int length) {
        
        int o = offset;
        
        setProperty(BODY_CONFIG_VERSION,data[o++]);
        setProperty(BODY_CONFIG_TYPE,data[o++]);
        
        // the changed keys follow four bytes after the type
        
        byte configType = getPropertyByte(BODY_CONFIG_TYPE);
        if (configType == BMX_MCAST_CONFIG_TYPE_CHANGED) {
            o+=4;
         int end = Math.min(length, data.length);
         // If nothing remains before end, the keys become "" instead of failing on a negative
         // length.
         int keysLength = o < end ? end - o : 0;
         
         // Decoded with the platform default charset. For other config types no key property is
         // set, so getPropertyString returns null.
         String changedKeys = keysLength > 0 ? new String(MCastTools.getBytes(data, o, keysLength)) : "";
         setProperty(BODY_CONFIG_CHANGED_KEYS,changedKeys);
        }
    }
    
    public static BodyConfig getInstance(String changedKeys,byte configType){
        
        BodyConfig result = new BodyConfig(){

            @Override
            public byte[] getBytes() {
                
                String changedKeys = getPropertyString(BODY_CONFIG_CHANGED_KEYS);
                
                // Example: keys "visuData" (8 chars) give a 14-byte body. Version and type sit at
                // 0 and 1, and the keys start four bytes after the type, at index 6.
                int bodySize = 2 + 4 + changedKeys.length();
                byte[] bytes = new byte[bodySize];
                int o = 0;
                bytes[o++] = getPropertyByte(BODY_CONFIG_VERSION); 
                bytes[o++] = getPropertyByte(BODY_CONFIG_TYPE);
                o += 4;
                // changedKeys must be non-null here, or getBytes throws NullPointerException.
                System.arraycopy(changedKeys.getBytes(), 0, bytes, o, changedKeys.length());
                return bytes;
            }

            // No padding, so that the keys end where the datagram ends, as the parser reads them.
            @Override
            public int getLength() {
                return 0;
            }
            
        };
        
        result.setProperty(BODY_CONFIG_VERSION, BMX_MCAST_CONFIG_VERSION);
        result.setProperty(BODY_CONFIG_TYPE, configType);
        result.setProperty(BODY_CONFIG_CHANGED_KEYS, changedKeys);
        
        return result;
    }

    @Override
    public String toString() {
        return this.getClass().getName();
    }
    @Override
    public byte[] getBytes() {
        return new byte[0];
    }

    @Override
    public String getDescription() {
        return null;
    }
    public int getLength(){
        return BMX_MCAST_MAX_PAYLOAD_VERSION2;
    }

}
