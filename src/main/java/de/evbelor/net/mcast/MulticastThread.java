/*
 * Discovers devices on a UDP multicast group. The constructor opens one MulticastSocket per
 * non-loopback, multicast-capable interface, all on the same port. run() then starts one
 * MulticastListener thread per socket. Each listener joins the group, reads datagrams and routes
 * them by the byte at index 1 to the V1 or V2 decoder, which hand beacons, config and JSON packets
 * to the registered DatagramListeners. Outgoing data, both the periodic beacon and the delayed
 * reply to a discover request, goes out through sendBytes on every socket. Interrupting the thread
 * ends the beacon sender and the listeners, and closes every socket.
 */
package de.evbelor.net.mcast;

import de.evbelor.net.mcast.packets.v1.Beacon;
import de.evbelor.net.mcast.packets.v1.DatagramHeader;
import de.evbelor.net.mcast.packets.v2.EpDatagram;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import static de.evbelor.net.mcast.utils.MCastGlobals.*;

public class MulticastThread extends Thread
{
	public final static String DEFAULT_IP = "239.192.168.27";
	public final static int DEFAULT_PORT = 1735;
	
	/**
	 * Stays null if the literal cannot be parsed, because the static block only prints the
	 * exception.
	 */
	public static InetAddress DEFAULT_GROUP_ADDRESS; 
	
	static
	{
		try
		{
			DEFAULT_GROUP_ADDRESS = InetAddress.getByName(DEFAULT_IP);
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Group address used both as the send destination and for joinGroup/leaveGroup in each
	 * listener.
	 */
	private InetAddress inetAddress;
	private int port;
	/**
	 * Filled only by the constructor; index c here matches index c of listenerThread.
	 */
	private ArrayList<MulticastSocket> sockets = new ArrayList<MulticastSocket>();
	/**
	 * Copy-on-write so listener threads can iterate while addListener or removeListener change the
	 * list.
	 */
	private CopyOnWriteArrayList<DatagramListener> listeners = new CopyOnWriteArrayList<DatagramListener>();
	private Thread listenerThread[];
	
	
	private short ownerType = 0;
	private boolean sendBeacons = true;
	
	
	/**
	 * 
	 * @param addr the multicast address (use InetAddress.getByName("my.net.ip.to.use"))
	 * @param port dito
	 * @param deviceType the owner type sent in beacons
	 * @param sendBeacons if true, will send beacons in a 30 secs interval
	 */
	public MulticastThread(InetAddress addr, int port, short deviceType, boolean sendBeacons)
	{
		this.ownerType =  deviceType;
		this.inetAddress = addr;
		this.port = port;
		this.sendBeacons = sendBeacons;
		
		try
		{
			Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces();

			while (list.hasMoreElements())
			{
				NetworkInterface networkInterface = list.nextElement();
				// Loopback and non-multicast interfaces are left out, so a host with only loopback
				// gets no sockets and sendBytes sends nothing.
				if (!networkInterface.isLoopback() && networkInterface.supportsMulticast())
				{
					MulticastSocket socket = null;
					try
					{
						socket = new MulticastSocket(port);
						socket.setNetworkInterface(networkInterface);
						sockets.add(socket);
						System.out.println("bound multicast socket to " + networkInterface.getDisplayName());
					}
					catch (Exception e)
					{
						// An interface whose socket creation or interface binding throws is
						// skipped; the other interfaces are still tried.
						if (socket != null) socket.close();
						continue;
					}
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public void sendBytes(byte[] buff)
	{
		System.out.println("sendBytes(byte[]) "+sockets.size());
		// One packet object is reused for every socket; each send leaves through that socket's
		// interface to the group address and port.
		DatagramPacket packet = new DatagramPacket(buff, buff.length, inetAddress,port);
		for (MulticastSocket multicastSocket : sockets)
		{
			NetworkInterface ni = null;
			try
			{
				ni = multicastSocket.getNetworkInterface();
				multicastSocket.send(packet);
			}
			catch (Exception e)
			{
				// A failing interface is reported and skipped, so the remaining interfaces still
				// get the packet.
				System.err.println("failed to send on interface: " + (ni==null?"":ni.getDisplayName())+": " + e.getMessage());
			}
		}
	}

	@Override
	public void run()
	{
		// A socket whose interface lookup throws leaves a null slot here, which the shutdown loop
		// checks before interrupting.
		listenerThread = new Thread[sockets.size()];
		for (int c = 0; c < sockets.size(); c++)
		{
			try
			{
				listenerThread[c] = new Thread(new MulticastListener(sockets.get(c)), "MulticastSocket_"+sockets.get(c).getNetworkInterface().getDisplayName());
				listenerThread[c].start();
			}
			catch (SocketException e)
			{
				e.printStackTrace();
			}
		}
		
		// Calling interrupt() after a caught InterruptedException sets the flag again, so the poll
		// loop below exits and shutdown follows.
		try {Thread.sleep(1000);} catch (InterruptedException e) {interrupt();} //Wir wollen erstmal warten, bis wir mit dem "senden" anfangen
		
		if (sendBeacons) startBeacons();

		// The listeners and the beacon sender test this same thread's flag, so interrupting it
		// stops all of them.
		while (!isInterrupted())
		{
			try {Thread.sleep(100);} catch (InterruptedException e) {interrupt();}
		}
		
		for (int c = 0; c < listenerThread.length; c++)
		{
			System.out.println("INTERRUPTING LISTENER");
			if (listenerThread[c] != null) listenerThread[c].interrupt();
			// Closing the socket unblocks a pending receive, which throws, and the listener loop
			// then ends on isClosed().
			sockets.get(c).close();
		}
	}
	
	public void startBeacons()
	{
		// Stopping a live sender first keeps only one beacon thread running when beacons are
		// started through this method.
		if (beaconThread != null && beaconThread.isAlive()) stopBeacons();
		beaconThread = new Thread(beaconSender);
		beaconThread.start();
	}
	
	public void stopBeacons()
	{
		if (beaconThread != null)
		{
			// Interrupting wakes the sender from its 30 s sleep, and the catch there breaks the
			// loop.
			beaconThread.interrupt();
			beaconThread = null;
		}
	}
	
	private Thread beaconThread = null;
	
	private Runnable beaconSender = new Runnable()
	{
		@Override
		public void run()
		{
			// isInterrupted() here reads the enclosing MulticastThread's flag; a beacon is sent at
			// once and then every 30000 ms.
			while(!isInterrupted())
			{
				sendBytes(EpDatagram.getBeaconDatagram(ownerType).getBytes());
				try {Thread.sleep(30000);} catch (InterruptedException e) {break;}
			}
		}
	};
	
	private void gotDatagramV1(DatagramPacket p)
	{
		// The header is read from the first 12 bytes of the buffer; only beacon commands are
		// decoded, and other V1 commands are dropped.
		DatagramHeader header = new DatagramHeader(p);
		if (header.getCommand()==BMX_MCAST_CMD_BEACON)
		{
			gotBeaconV1(new Beacon(header, p.getData(), BMX_MCAST_HEADER_VERSION1));
		}
	}
	
	private void gotBeaconV1(Beacon beacon)
	{
		for (DatagramListener l: listeners)
		{
			l.receivedBeacon(beacon);
		}
	}
	
	private void gotDatagramV2(DatagramPacket p) throws Exception
	{
		EpDatagram epd;
		byte[] data = p.getData();
		try
		{
			// Only p.getLength() bytes are parsed; a parse failure drops the packet.
			epd = new EpDatagram(data, 0, p.getLength());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		switch (epd.getHeader().getPropertyShort(HEADER_COMMAND))
		{
			// search: answer with a beacon after a random delay
			case BMX_MCAST_CMD_DISCOVER:
				new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							// nextInt(3000) picks a delay of 0 to 2999 ms.
							Thread.sleep(new Random().nextInt(3000));
						} catch (InterruptedException e)
						{
							interrupt();
						}
						if (!isInterrupted())
						{
							EpDatagram beacon = EpDatagram.getBeaconDatagram(ownerType);
							if (beacon != null)
								sendBytes(beacon.getBytes());
						}
					}
				}.start();
				break;

			case BMX_MCAST_CMD_BEACON:
				short type = epd.getHeader().getPropertyShort(HEADER_TYPE);
				// Only beacons whose header type is one of these seven device types reach
				// listeners; other types are ignored.
				if (	type == BMX_MCAST_TYPE_EP_LAN ||
						type == BMX_MCAST_TYPE_EP_LAN_ISDN ||
						type == BMX_MCAST_TYPE_KNXEASY	||
						type == BMX_MCAST_TYPE_DMX_GW1	||
						type == BMX_MCAST_TYPE_EPV3	||
						type == BMX_MCAST_TYPE_DATALOGGER ||
						type == BMX_MCAST_TYPE_EXT_MODULE)
					gotBeaconV2(epd);
				break;

			case BMX_MCAST_CMD_CONFIG:
				// Each listener gets its own try, so a throwing listener does not keep the others
				// from the packet; the sender's address and port are passed with it.
				for (DatagramListener l: listeners)
				{
					try
					{
						l.receivedConfig(epd, p.getAddress(), p.getPort());
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				break;

			case BMX_MCAST_CMD_JSON:
				for (DatagramListener l: listeners)
				{
					try
					{
						l.receivedJSON(epd, p.getAddress(), p.getPort());
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				break;
		}
	}
	
	private void gotBeaconV2(EpDatagram beacon)
	{
		for (DatagramListener l: listeners)
		{
			l.receivedBeacon(beacon);
		}
	}
	
	public synchronized void addListener(DatagramListener l)
	{
		listeners.add(l);
	}
	
	public synchronized void removeListener(DatagramListener l)
	{
		listeners.remove(l);
	}
	
	/**
	 * One instance runs per socket on its own thread, using the enclosing thread's interrupt flag
	 * and decoders.
	 */
	class MulticastListener implements Runnable
	{
		MulticastSocket socket;
		
		public MulticastListener(MulticastSocket socket) {this.socket = socket;}
		
		@Override
		public void run()
		{
			try
			{
				System.out.println("Listening on interface " + socket.getNetworkInterface().getDisplayName());
				// A failed join is only printed; the receive loop still runs.
				socket.joinGroup(inetAddress);
			} catch (IOException e)
			{
				e.printStackTrace();
			}

			// One 1024-byte packet is reused for every receive; longer datagrams are cut to 1024
			// bytes.
			DatagramPacket dp = new DatagramPacket(new byte[1024], 1024);
			while (!isInterrupted() && !socket.isClosed())
			{
				try
				{
					socket.receive(dp);
				} catch (IOException e)
				{
					System.err.println(e.getMessage());
					// After close() a receive error returns to the loop test, which then ends on
					// isClosed().
					continue;
				}
				try
				{
					// Byte 1 is the version byte that DatagramHeader also reads; values other than
					// 1 and 2 are dropped without notice.
					switch (dp.getData()[1])
					{
						case 0x01:
							gotDatagramV1(dp);
							break;
						case 0x02:
							gotDatagramV2(dp);
							break;
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			System.out.println("Finished MulticastListener");
			try
			{
				// Every listener calls stopBeacons as it ends, so the first one to finish stops
				// the beacon sender.
				stopBeacons();
				// leaveGroup is skipped when run() has already closed the socket.
				if (!socket.isClosed())	socket.leaveGroup(inetAddress);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}	
	}
}
