/*
 * Reads and builds the four-byte control body: a version byte, a type byte and a little-endian
 * action short. The public constructor parses received data. getInstance returns an anonymous
 * subclass whose getBytes writes those four bytes back.
 */
package de.evbelor.net.mcast.packets.v2;

import de.evbelor.net.mcast.utils.MCastTools;

import static de.evbelor.net.mcast.utils.MCastGlobals.*;

/**
 * The Class BodyControl.
 * 
 * 
 */
public class BodyControl extends EpDatagramBody {
    
    /**
     * Reached only through getInstance, which fills the properties itself.
     */
    private BodyControl(){
        
    }
    

    public BodyControl(byte[] data,int offset) {

        int o = offset;
        setProperty(BODY_CONTROL_VERSION,data[o++]);       
        setProperty(BODY_CONTROL_TYPE,data[o++]);
        setProperty(BODY_CONTROL_ACTION,MCastTools.getShort(data,o));
    }



    public static BodyControl getInstance(byte controlType,short controlAction){
        BodyControl control = new BodyControl(){
            
            @Override
            public byte[] getBytes() {
                byte[] result = new byte[4];

                int o = 0;
                result[o++] = getPropertyByte(BODY_CONTROL_VERSION);
                result[o++] = getPropertyByte(BODY_CONTROL_TYPE);
                // Example: type SYSTEM (1) with action WARMSTART (2) gives bytes 01 01 02 00.
                // getLength stays 192, so EpDatagram pads the datagram to that size.
                MCastTools.setShort(getPropertyShort(BODY_CONTROL_ACTION), result, o);

                return result;
            }
            
        };
        
        control.setProperty(BODY_CONTROL_VERSION, BMX_MCAST_CONTROL_VERSION);
        control.setProperty(BODY_CONTROL_TYPE, controlType);
        control.setProperty(BODY_CONTROL_ACTION, controlAction);
        return control;
    }




    @Override
    public byte[] getBytes() {
        return new byte[0];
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
