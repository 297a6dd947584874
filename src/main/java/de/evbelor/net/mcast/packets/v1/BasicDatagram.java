package de.evbelor.net.mcast.packets.v1;

/**
 * Base of the v1 datagrams: keeps the header they were received with.
 */
public class BasicDatagram
{
	protected final DatagramHeader header;

	public BasicDatagram(DatagramHeader header)
	{
		this.header = header;
	}
}
