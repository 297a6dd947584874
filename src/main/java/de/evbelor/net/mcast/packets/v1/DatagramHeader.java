/*
 * Reads the fixed header at the start of a received datagram's buffer: magic byte, version byte,
 * 16-bit command and flags in little-endian order, and a 6-byte MAC. It also keeps the sender's
 * address from the packet. dumpBytes formats byte arrays such as the MAC as dash-separated hex.
 */
package de.evbelor.net.mcast.packets.v1;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * Header of all UDP-Datagrams.
 */
public class DatagramHeader
{
	/* MagicCookie */
	private int magic;
	
	/* Version */
	private int version;
	
	/* Command */
	private int command;
	
	/* Flags */
	private int flags;
	
	/* MAC-Address */
	private byte[] macAddress = new byte[6];
	
	/* IP-Header */
	private InetAddress inetAddress;
	
	public DatagramHeader(DatagramPacket p)
	{
		// Get IP
		inetAddress = p.getAddress();

		// Get content
		byte[] content = p.getData();

		// Get header-content
		this.magic = (content[0] & 0xff);
		version = (content[1] & 0xff);
		// Low byte first: content[2] = 0x05 and content[3] = 0x01 give 0x0105 = 261.
		command = ((content[3] & 0xff) << 8) + (content[2] & 0xff);
		flags = ((content[5] & 0xff) << 8) + (content[4] & 0xff);
		// Needs at least 12 bytes in the buffer.
		System.arraycopy(content, 6, macAddress, 0, 6);
	}
	
	/**
	 * Get Version
	 */
	public int getVersion()
	{
		return version;
	}
	
	/**
	 * Get commandID
	 */
	public int getCommand()
	{
		return command;
	}
	
	/**
	 * Get IP
	 */
	public InetAddress getInetAddress()
	{
		return inetAddress;
	}
	
	/**
	 * Get MAC
	 */
	public byte[] getMacAddress()
	{
		// Returns the internal array, not a copy.
		return macAddress;
	}
	
	public String getMacAddressAsString()
	{
		return DatagramHeader.dumpBytes(macAddress);
	}
	
	/**
	 * Helper
	 */
	public static String dumpBytes(byte[] data)
	{
		StringBuffer sb = new StringBuffer();

		for (int c = 0; c < data.length; c++)
		{
			if (c != 0)
			{
				sb.append("-");
			}
			// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1: 0x0A
			// gives "10a", then "0a", so {0x00, 0x1A} dumps as "00-1a".
			String s = Integer.toHexString((data[c] & 0xff) + 0x100).substring(1);
			if (s.length() < 2)
			{
				s = "0" + s;
			}
			sb.append(s);
		}
		return sb.toString();
	}
}
