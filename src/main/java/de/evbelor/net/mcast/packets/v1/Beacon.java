/*
 * Decodes a version-1 beacon body from a byte array at a given offset into device fields: serial
 * number, type, system ID, a three-part address, name, IPv4 address, four version numbers and
 * build string. Multi-byte numbers are read little-endian by getInt and getShort, and text fields
 * by getString, which stops at the first zero byte.
 */
package de.evbelor.net.mcast.packets.v1;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;

/**
 * Beacon packet (V1)
 */
public class Beacon extends BasicDatagram
{
	public final static int VS_MAJOR = 0;
	public final static int VS_MINOR = 1;
	public final static int VS_MICRO = 2;
	public final static int VS_PRE = 3;
	
	private int sernr;
	private int type;
	private int eibSysID;
	private String eibAddress;
	private String name;
	private InetAddress inetAddress;
	private String build;
	/**
	 * Indexed by the VS_ constants: major, minor, micro, pre.
	 */
	private int[] version = new int[4];
	
	public Beacon(DatagramHeader header, byte[] data, int startingByte)
	{
		super(header);
		sernr = getInt(data, startingByte);
		type =  getShort(data, startingByte+4);
		eibSysID = getShort(data, startingByte+6);
		// High nibble, low nibble, then the full earlier byte: byte +9 = 0x12 and byte +8 = 0x05
		// give "1.2.5".
		eibAddress = ((data[startingByte+9]&0xf0)>>4) + "." + (data[startingByte+9]&0xf) + "." + (data[startingByte+8]&0xff);
		name = getString(data, startingByte+10, 31);
		byte[] inetAddressBytes = new byte[]
		{
			data[startingByte+42],
			data[startingByte+43],
			data[startingByte+44],
			data[startingByte+45]
		};
		version[0] = getInt(data, startingByte+46);
		version[1] = getInt(data, startingByte+50);
		version[2] = getInt(data, startingByte+54);
		version[3] = getInt(data, startingByte+58);

		try
		{
			inetAddress = InetAddress.getByAddress(inetAddressBytes);
		} catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		// Build can reach +92, so the array must extend that far past startingByte unless a zero
		// byte ends the string earlier.
		build = getString(data, startingByte+62, 31);
	}
	
	public int getSerialNr()
	{
		return sernr;
	}
	
	public String getSerialNrString()
	{
		// Zero-padded to ten digits: serial 1234 gives "BT0000001234".
		return "BT"+new DecimalFormat("0000000000").format(this.getSerialNr());
	}
	
	public int getType()
	{
		return type;
	}
	
	public int getEibSysId()
	{
		return eibSysID;
	}
	
	public String getEibAddress()
	{
		return eibAddress;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getBuild()
	{
		return build;
	}
	
	public InetAddress getInetAddress()
	{
		return inetAddress;
	}
	
	public int[] getVersion()
	{
		// Returns the internal array, so callers changing it change this beacon.
		return version;
	}
	
	public int getVersion(int c)
	{
		return version[c];
	}
	
	public String getCompleteVersion()
	{
		return getVersion(VS_MAJOR)+"."+getVersion(VS_MINOR)+"."+getVersion(VS_MICRO)+"."+((getVersion(VS_PRE)==0)?"":"pre")+getVersion(VS_PRE);
	}
	
	@Override
	public String toString()
	{
		return name+" ("+getSerialNrString()+")";
	}
	
	//HELPERS
	public String getString(byte[] data, int offset, int length)
	{
		StringBuffer buff = new StringBuffer(31);
		// Each byte is cast to a char directly, with no charset decoding.
		for (int c = 0; c < length; c++) if (data[offset+c]!=0) buff.append((char)(data[offset+c]));
		else break;
		return buff.toString();
	}
	
	public int getInt(byte[] data, int offset)
	{
		// Little-endian: bytes 01 02 00 00 give 0x0201 = 513.
		return ((data[offset+3]&0xff)<<24) + ((data[offset+2]&0xff)<<16) + ((data[offset+1]&0xff)<<8) + (data[offset]&0xff);
	}
	
	public short getShort(byte[] data, int offset)
	{
		// Sign-extended on return, so bytes FF FF give -1, and type or eibSysID then hold -1
		// rather than 65535.
		return (short)( ((data[offset+1]&0xff)<<8) + (data[offset]&0xff) );
	}
}
