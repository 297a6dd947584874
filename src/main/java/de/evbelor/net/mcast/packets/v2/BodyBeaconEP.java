/*
 * Decodes the fixed 144-byte beacon body into named properties, reading each field at a fixed
 * offset from the body start with the little-endian helpers of MCastTools. EpDatagram checks that
 * 144 bytes remain before calling the constructor. Callers read the fields back through the
 * DataContainer getters, for example to build a name and serial-number description.
 */
package de.evbelor.net.mcast.packets.v2;

import de.evbelor.net.mcast.utils.MCastTools;

import java.text.DecimalFormat;

import static de.evbelor.net.mcast.utils.MCastGlobals.*;

/**
 * The Class BodyBeaconEP.
 * 
 * 
 */
public class BodyBeaconEP extends EpDatagramBody {

    public BodyBeaconEP(byte[] data,int offset) {

        setProperty(BODY_BEACON_SERIALNR,MCastTools.getInt(data, offset + 0 ));
        setProperty(BODY_BEACON_SYSID,MCastTools.getShort(data, offset + 4 )); 
        
        short adr = MCastTools.getShort(data, offset + 6 );
        int adrArea = (adr & 0xf000) >> 12;
        int adrLine = (adr & 0x0f00) >> 8;
        int adrMember = (adr & 0xff);
        String knxAddress = adrArea + "/" + adrLine + "/" + adrMember;
        setProperty(BODY_BEACON_ADDRESS,knxAddress);          
        // Each text field ends at its first zero byte or at its width: name 32 bytes at 8, version
        // 16 at 40, build 64 at 56, ending at 119.
        setProperty(BODY_BEACON_NAME,MCastTools.getString(data,offset + 8,BMX_MAX_SYSNAME_LENGTH + 1)); 
        setProperty(BODY_BEACON_VERSION,MCastTools.getString(data, offset + 40,16));
        setProperty(BODY_BEACON_BUILD,MCastTools.getString(data, offset + 56,BMX_MAX_BUILDNAME_LENGTH + 1));
        
        setProperty(BODY_BEACON_TIME,MCastTools.getInt(data, offset + 120 ));
        
        // Ports and flags are stored as signed Short values, so a port above 32767 reads back as a
        // negative number.
        setProperty(BODY_BEACON_PORT_SSH,MCastTools.getShort(data, offset + 124 ));   
        setProperty(BODY_BEACON_PORT_HTTP,MCastTools.getShort(data, offset + 126 )); 
        setProperty(BODY_BEACON_PORT_BMX_TCP,MCastTools.getShort(data, offset + 128 )); 
        setProperty(BODY_BEACON_PORT_BMX_UDP,MCastTools.getShort(data, offset + 130 ));
        setProperty(BODY_BEACON_FLAGS,MCastTools.getShort(data, offset + 132 )); 
        setProperty(BODY_BEACON_FLASH_USED,MCastTools.getInt(data, offset + 134 ));     
        setProperty(BODY_BEACON_FLASH_FREE,MCastTools.getInt(data, offset + 138 ));      

        setProperty(BODY_BEACON_CONF_SYS,data[offset + 142]);
        setProperty(BODY_BEACON_TTL_ORIG,(data[offset + 143]));
      }
    
    
    /**
     * Version des Gerätes
     * @return the complete version
     */
    public String getCompleteVersion(){
        return getPropertyString(BODY_BEACON_VERSION);
    }

    public String getSerialNrString() {
        // BT is a literal prefix and the ten zeros set a minimum width, so serial 12345 gives
        // BT0000012345.
        DecimalFormat decimalFormat = new DecimalFormat("BT0000000000");
        return decimalFormat.format(getPropertyInteger(BODY_BEACON_SERIALNR));
        
    }
    
    /**
     * Simple Bezeichnung
     * +Seriennummer des Gerätes
     */
    @Override
    public String getDescription() {
        return getPropertyString(BODY_BEACON_NAME)+" ("+getSerialNrString()+")";
    }
    

    @Override
    public byte[] getBytes() {
        return new byte[0];
    }
    @Override
    public int getLength(){
        return BMX_MCAST_MAX_PAYLOAD_VERSION2;
    }
}
