/*
 * A string-keyed HashMap whose typed getters cast the stored object back to the requested type.
 */
package de.evbelor.net.mcast.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * The Class DataContainer.
 * 
 * 
 */
public class DataContainer extends HashMap<String, Object>{


    /**
     * Sets the property.
     * 
     * @param key the key
     * @param value the value
     */
    public void setProperty(String key, Object value) {
        put(key, value);
    }

    public Object getPropertyObject(String key) {
        return get(key);
    }

    public String getPropertyString(String key) {
        return (String) get(key);
    }
    public int getPropertyInteger(String key) {
        // The cast must match the boxed type that was stored. A Short read with getPropertyInteger
        // throws ClassCastException, and a missing key makes the primitive getters throw
        // NullPointerException.
        return (Integer) get(key);
    }
    public short getPropertyShort(String key) {
        return (Short) get(key);
    }

    public long getPropertyLong(String key) {
        return (Long) get(key);
    }

    public double getPropertyDouble(String key) {
        return (Double) get(key);
    }
    public boolean getPropertyBoolean(String key) {
        return (Boolean) get(key);
    }
    public byte getPropertyByte(String key) {
        return (Byte) get(key);
    }
    public char getPropertyChar(String key) {
        return (Character) get(key);
    }

    public byte[] getPropertyByteArray(String key){
        return (byte[]) get(key);
    }


    public int[] getPropertyIntegerArray(String key){
        return (int[]) get(key);
    }

    public InetAddress getInetAddress(String key){
        
        try {
            // getByAddress accepts only 4 or 16 bytes. Any other length raises
            // UnknownHostException, and null is returned.
            return InetAddress.getByAddress(getPropertyByteArray(key));
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public String getPropertyIP(String key){
        byte[] ip = getPropertyByteArray(key);
        // Each byte is masked to 0 to 255, so a stored -64 prints as 192. The array needs at least
        // four bytes.
        return (ip[0] & 0xff) + "." + (ip[1] & 0xff) + "." + (ip[2] & 0xff) + "." + (ip[3] & 0xff);
    }
}
