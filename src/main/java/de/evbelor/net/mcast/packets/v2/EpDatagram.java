/*
 * Pairs a Header with a body, either parsed from received bytes or built by the static factories
 * for sending. Parsing reads the 22-byte header first, then picks the body class from its command
 * field and checks that the body fits before decoding it. getBytes joins the header and body bytes
 * and sizes the result from the body's getLength.
 */
package de.evbelor.net.mcast.packets.v2;

import static de.evbelor.net.mcast.utils.MCastGlobals.*;

/**
 * The Class EpDatagram.
 * 
 * 
 */
public class EpDatagram {

    private int reachable = REACHABLE_UNKNOWN;
    private Header header;
    private EpDatagramBody body;

    public EpDatagram(Header header,EpDatagramBody body){
        this.header = header;
        this.body = body;
    }

    public EpDatagram(byte[] data,int offset, int length) throws Exception {

        // Rejects data with fewer than 22 bytes after offset. For example, length 30 with offset
        // 10 leaves 20 bytes, and 10 > 8 throws.
        if (data == null || offset < 0 || offset > data.length - HEADER_DATA_LENGTH) {
            throw new Exception("Datagram too short for header");
        }
        this.header = new Header(data, offset);
        
        // Any other command, such as DISCOVER, leaves body null, so toString, isInRescueMode and
        // getBytes need a checked body.
        switch (header.getPropertyShort(HEADER_COMMAND)) {

        case BMX_MCAST_CMD_BEACON:
            checkBodyLength(data, HEADER_DATA_LENGTH + offset, 144);
            body = new BodyBeaconEP(data,HEADER_DATA_LENGTH + offset);
            break;

        case BMX_MCAST_CMD_CONTROL:
            checkBodyLength(data, HEADER_DATA_LENGTH + offset, 4);
            body = new BodyControl(data,HEADER_DATA_LENGTH + offset);
            break;
        case BMX_MCAST_CMD_CONFIG:
            checkBodyLength(data, HEADER_DATA_LENGTH + offset, 2);
            // length is passed on unchanged; BodyConfig uses it as an end index into data, not as
            // a body size.
            body = new BodyConfig(data,HEADER_DATA_LENGTH + offset,length);
            break;
        case BMX_MCAST_CMD_JSON:
            body = new BodyJSON(data,HEADER_DATA_LENGTH + offset,length);
            break;
        }

    } 

    private static void checkBodyLength(byte[] data, int bodyOffset, int bodyLength) throws Exception {
        // True when fewer than bodyLength bytes follow bodyOffset. For example, 100 bytes with the
        // body at 22 cannot hold a 144-byte beacon.
        if (bodyOffset > data.length - bodyLength) {
            throw new Exception("Datagram too short for body");
        }
    }

    public Header getHeader(){
        return header;
    }
    public EpDatagramBody getBody(){
        return body;
    }
    
    @Override
    public String toString(){
        return body.getDescription();
    }
    
    public static EpDatagram getDiscoverDatagram(short sysType){
        return new EpDatagram(Header.getInstance(BMX_MCAST_CMD_DISCOVER,sysType),BodyDiscover.getInstance());
    }
    public static EpDatagram getBeaconDatagram(short sysType){

        // Only the config and update-tool types get a beacon; any other type returns null.
        if (sysType == BMX_MCAST_TYPE_CONFIG || sysType == BMX_MCAST_TYPE_UPDATE_TOOL1)  {
            return new EpDatagram(Header.getInstance(BMX_MCAST_CMD_BEACON,sysType),BodyBeaconApplication.getInstance());
        }   
        return null;
    }
    public static EpDatagram getConfigDatagram(short sysType,byte configType,String data) {    
        return new EpDatagram(Header.getInstance(BMX_MCAST_CMD_CONFIG, sysType),BodyConfig.getInstance(data, configType));
    }


    public static EpDatagram getDatagram(short command,short sysType,EpDatagramBody body){
        return new EpDatagram(Header.getInstance(command,sysType),body);
    }
    public static EpDatagram getControlDatagram(short sysType,byte controlType,short controlValue){
        return new EpDatagram(Header.getInstance(BMX_MCAST_CMD_CONTROL,sysType),BodyControl.getInstance(controlType, controlValue));
    }
    
    
    public int isReachable(){
        return reachable;
    }
    
    public boolean isInRescueMode(){
        // Meaningful only for beacon bodies. For example, flags 0x0101 masked with bit 256 gives
        // 256, so the result is true.
        int flags = body.getPropertyShort(BODY_BEACON_FLAGS);
        return (flags & BMX_MCAST_FLAG_RESCUE_SYSTEM) > 0;
    }
    
    public byte[] getBytes(){

        byte[] headerData = header.getBytes();
        byte[] bodyData = body.getBytes();
        // A getLength of 0 sizes the array to fit exactly, as for config (22 + 14 = 36). Otherwise
        // the total is fixed, so a 4-byte control body yields 192 bytes with zeros after byte 25.
        byte[] data = new byte[body.getLength() == 0 ? headerData.length + bodyData.length : body.getLength() ];

        System.arraycopy(headerData, 0, data, 0, headerData.length); 
        System.arraycopy(bodyData, 0, data, headerData.length, bodyData.length);

        return data;
    }
}
