package de.evbelor.net.mcast.packets.v2;

import de.evbelor.net.mcast.utils.DataContainer;
import de.evbelor.net.mcast.utils.MCastTools;

import static de.evbelor.net.mcast.utils.MCastGlobals.*;

/**
 * The Class Header.
 * 
 * 
 */
public class Header extends DataContainer {
    
    
    /**
     * Instantiates a new header.
     */
    public Header(){
        
    }
    
    /**
     * Instantiates a new header from the DatagramPacket.
     * 
     * @param data the data
     * @param offset the offset
     */
    public Header(byte[] data,int offset){
        // Reads 22 bytes. Bytes 4 and 5 are skipped, and multi-byte numbers come back as signed
        // Java shorts.
        int o = offset;
        setProperty(HEADER_MAGIC, data[o+0] & 0xff );                               // unsigned Byte = MCAST Magic Number (has always 3)
        setProperty(HEADER_VERSION, data[o+1] & 0xff );                             // unsigned Byte = Struct Version, z.Z. 2
        setProperty(HEADER_COMMAND, MCastTools.getShort(data, o + 2));              // Unsigned Short Integer Little Endian 
        setProperty(HEADER_MAC, MCastTools.getBytes(data, o + 6, 6));               // char array of 6 Bytes (MAC ADDRESS)
        setProperty(HEADER_TYPE, MCastTools.getShort(data, o + 12));                // Unsigned Short Integer Little Endian 
        setProperty(HEADER_IP, MCastTools.getBytes(data, o + 14, 4));               // char array of 4 Bytes (IP-Address)
        setProperty(HEADER_NETMASK, MCastTools.getBytes(data, o + 18, 4));          // char array of 4 Bytes (Netmask)
                                        
    }

    /**
     * Creates a new header.
     * 
     * @param command the command
     * @param sysType the sys type
     * @return the header
     */
    public static Header getInstance(short command,short sysType){
        // MAC and netmask are zero-filled and the IP is fixed to 127.0.0.1.
        Header header = new Header();
        header.setProperty(HEADER_MAGIC, BMX_MCAST_MAGIC);
        header.setProperty(HEADER_VERSION, BMX_MCAST_VERSION);
        // command and sysType are stored as Short, which getBytes reads back through
        // getPropertyShort.
        header.setProperty(HEADER_COMMAND, command);
        header.setProperty(HEADER_MAC, new byte[6]);
        header.setProperty(HEADER_TYPE, sysType);        
        header.setProperty(HEADER_IP, new byte[] {127,0,0,1});
        header.setProperty(HEADER_NETMASK, new byte[4]);
        return header;
    }
    
    /**
     * Only works on headers built by getInstance. The parsing constructor stores magic and version
     * as Integer, so getPropertyByte would throw ClassCastException.
     */
    public byte[] getBytes(){
        
        
        byte[] bytes = new byte[HEADER_DATA_LENGTH];
        
        int o = 0;
        // Writes magic 0, version 1, command 2..3, MAC 6..11, type 12..13, IP 14..17 and netmask
        // 18..21, where the constructor reads them. Bytes 4 and 5 stay zero.
        bytes[o++] = getPropertyByte(HEADER_MAGIC);
        bytes[o++] = getPropertyByte(HEADER_VERSION);
        
        MCastTools.setShort(getPropertyShort(HEADER_COMMAND), bytes, o);
        o+=4;
        // The stored MAC must hold at least 6 bytes, and IP and netmask at least 4 each, or
        // arraycopy throws.
        MCastTools.setBytes(getPropertyByteArray(HEADER_MAC), bytes, o,6);
        o+=6;
        MCastTools.setShort(getPropertyShort(HEADER_TYPE),bytes,o);
        o+=2;
        MCastTools.setBytes(getPropertyByteArray(HEADER_IP), bytes, o,4);
        o+=4;
        MCastTools.setBytes(getPropertyByteArray(HEADER_NETMASK), bytes, o,4);
        o+=4;
        return bytes;
    }

}
