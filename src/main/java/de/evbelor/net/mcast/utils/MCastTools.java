package de.evbelor.net.mcast.utils;

/**
 * The Class MCastTools.
 * 
 * 
 */
public class MCastTools {


    /**
     * Gets the string from the byte array.
     * 
     * @param data the data
     * @param offset the offset
     * @param length the length
     * @return the string
     */
    public static String getString(byte[] data, int offset, int length){
        // The initial capacity is only a hint and the buffer grows. Each byte is cast straight to
        // char, so bytes above 0x7F become chars 0xFF80..0xFFFF.
        StringBuffer stringBuffer = new StringBuffer(MCastGlobals.BMX_MAX_SYSNAME_LENGTH);
        for (int i = 0; i < length; i++) {
            // Stops at the first zero. Without one, offset + length must stay inside data.
            if (data[offset + i] == 0) {
                break;
            }
            stringBuffer.append((char) data[offset + i]);
        }
        return stringBuffer.toString();      
    }

    /**
     * Gets an integer from a byte array.
     * 
     * @param buf the buffer
     * @param pos the position
     * @return the int
     */
    public static int getInt(byte[] buf, int pos) {
        // Little-endian. Example: 01 02 03 04 gives 0x04030201, and a top byte of 0x80 or more
        // gives a negative int.
        return ((buf[pos+3] & 0xFF) << 24) +
                ((buf[pos+2] & 0xFF) << 16) +
                ((buf[pos+1] & 0xFF) << 8) + 
                (buf[pos] & 0xFF);
    }

    /**
     * Gets the short from a byte array.
     * 
     * @param buf the buf
     * @param pos the position
     * @return the short
     */
    public static short getShort(byte[] buf, int pos) {
        // Little-endian. Example: 34 12 gives 0x1234, and FF FF gives -1.
        return (short) (((buf[pos+1] & 0xff) << 8) + (buf[pos] & 0xff));
    }

    /**
     * Gets long value from a byte array.
     * 
     * @param buf the buffer
     * @param pos the position
     * @return the long
     */
    public static long getLong(byte[] buf, int pos) {
        // Little-endian, lowest byte at pos, and eight bytes must be available.
        long value = ((long) (buf[pos+7] & 0xFF)) << 56;
        value += ((long) (buf[pos+6] & 0xFF)) << 48;
        value += ((long) (buf[pos+5] & 0xFF)) << 40;
        value += ((long) (buf[pos+4] & 0xFF)) << 32;
        value += ((long) (buf[pos+3] & 0xFF)) << 24;
        value += ((long) (buf[pos+2] & 0xFF)) << 16;
        value += ((long) (buf[pos+1] & 0xFF)) << 8;
        value += buf[pos] & 0xFF;

        return value;
    }

    /**
     * Gets the double from a byte array.
     * 
     * @param buf the buffer
     * @param pos the position
     * @return the double
     */
    public static double getDouble(byte[] buf, int pos) {
        return Double.longBitsToDouble(getLong(buf, pos));
    }


    /**
     * Gets the bytes.
     * 
     * @param buf the buffer
     * @param pos the position
     * @param length the length
     * @return the bytes
     */
    public static byte[] getBytes(byte[] buf, int pos, int length) {
        // Throws IndexOutOfBoundsException when pos + length exceeds buf, and
        // NegativeArraySizeException for a negative length.
        byte[] value = new byte[length];

        System.arraycopy(buf, pos, value, 0, length);

        return value;
    }

    /**
     * Sets the string.
     * 
     * @param value the value
     * @param data the data
     * @param offset the offset
     * @param maxLength the max length
     */
    public static void setString(String value, byte[] data, int offset, int maxLength ){
        // At most maxLength encoded bytes are written, then a zero, so the field takes maxLength + 1
        // bytes.
        if (value.length() > maxLength) 
            System.err.println("String is too long, will be cut off at index " + maxLength);

        byte[] bytes = value.getBytes();
        int length = Math.min(bytes.length, maxLength);


        for (int i = 0; i < length; i++){
            data[offset+i] = bytes[i];
        }
        data[offset+length] = 0;    
    }

    /**
     * Sets an integer into a byte array.
     * 
     * @param value the value
     * @param data the data
     * @param offset the offset
     */
    public static void setInt(int value, byte[] data, int offset) {
        // Little-endian. Example: 0x12345678 gives 78 56 34 12. The byte cast keeps only the low 8
        // bits, so sign extension from >> does no harm.
        data[0+offset] = (byte) ( value & 0x000000FF);
        data[1+offset] = (byte) ((value & 0x0000FF00) >> 8);
        data[2+offset] = (byte) ((value & 0x00FF0000) >> 16);
        data[3+offset] = (byte) ((value & 0xFF000000) >> 24);        
    }

    /**
     * Sets the short.
     * 
     * @param value the value
     * @param data the data
     * @param offset the offset
     */
    public static void setShort(short value, byte[] data, int offset) {
        // value is sign-extended to int before masking, and the mask keeps the correct bytes.
        // Example: -1 gives FF FF.
        data[0+offset] = (byte) ( value & 0x00FF);
        data[1+offset] = (byte) ((value & 0xFF00) >> 8);
    }
    

    /**
     * Sets the double.
     * 
     * @param value the value
     * @param data the data
     * @param offset the offset
     */
    public static void setDouble(double value, byte[] data, int offset){
        setLong(Double.doubleToLongBits(value), data, offset);
    }

    /**
     * Sets the long.
     * 
     * @param value the value
     * @param data the data
     * @param offset the offset
     */
    public static void setLong(long value, byte[] data, int offset) {
        // Little-endian, lowest byte first, and eight bytes must be available from offset.
        data[0+offset] = (byte) ( value &             0x00000000000000FFL);  
        data[1+offset] = (byte) ((value &             0x000000000000FF00L) >> 8);
        data[2+offset] = (byte) ((value &             0x0000000000FF0000L) >> 16);
        data[3+offset] = (byte) ((value &             0x00000000FF000000L) >> 24);  
        data[4+offset] = (byte) ((value &             0x000000FF00000000L) >> 32);
        data[5+offset] = (byte) ((value &             0x0000FF0000000000L) >> 40);
        data[6+offset] = (byte) ((value &             0x00FF000000000000L) >> 48);
        data[7+offset] = (byte) ((value &             0xFF00000000000000L) >> 56); 
        
    }

    /**
     *  Sets bytes.
     * @param src source bytes
     * @param dest destination bytes
     * @param offset the offset
     * @param length the length
     */
    public static void setBytes(byte[] src,byte[] dest,int offset,int length){
        // Copies from index 0 of src, which must have at least length bytes.
        System.arraycopy(src, 0, dest, offset, length);
    }

    /**
     * Dump bytes.
     * 
     * @param buf the buf
     * @param separator the separator between the bytes
     * @return the string
     */
    public static String dumpBytes(byte buf[], String separator) {

        StringBuffer buffer = new StringBuffer ();
        for (int i = 0; i < buf.length; i++) {
            if (i != 0)
                buffer.append (separator);
            // Adding 256 always yields three hex digits, so substring(1) keeps a two-digit value.
            // Example: 0x0A becomes "10a" and then "0a".
            int value = (buf [i] & 0xFF) + 256;
            String string=Integer.toHexString (value);
            buffer.append(((string.length()<2)?"0":"")+string.substring(1));
        }
        return buffer.toString ();
    }


    /**
     * Inserts paramaters like \{1}, \{2} into the String.
     * 
     * @param string the string
     * @param parms array of Strings
     * @return parametrized string
     */
    public static String setParametersIntoString(String string,String[] parms){
        for (int i=0;i<parms.length;i++){

            // The Java literal "\\{" is a backslash followed by "{", and replace is literal, not
            // regex. Example: "a \{1}" with ["x"] gives "a x". A null entry throws
            // NullPointerException.
            string = string.replace("\\{"+ (i+1) + "}",parms[i]);  
        }

        return string;

    }
    
}
