package de.evbelor.net.mcast;

import de.evbelor.net.mcast.packets.v1.Beacon;
import de.evbelor.net.mcast.packets.v2.EpDatagram;

import java.net.InetAddress;

/**
 * Receives the datagrams a MulticastThread dispatches.
 */
public interface DatagramListener
{
	/** A v1 beacon. */
	void receivedBeacon(Beacon beacon);

	/** A v2 beacon of an accepted type. */
	void receivedBeacon(EpDatagram datagram);

	/** A v2 config datagram, with its sender's address and port. */
	void receivedConfig(EpDatagram datagram, InetAddress address, int port);

	/** A v2 JSON datagram, with its sender's address and port. */
	void receivedJSON(EpDatagram datagram, InetAddress address, int port);
}
