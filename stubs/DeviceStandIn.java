// Stand-in for a control device on the LAN, run as a program beside the app (not part of it):
// it joins group 239.192.168.27, port 1735, on this machine's multicast interfaces and answers
// each v2 discover datagram with a beacon datagram (command 2, sys type BMX_MCAST_TYPE_EPV3) whose
// body carries the serial number, name, version and HTTP port given on its command line, in the
// layout BodyBeaconEP parses. Run it inside a network namespace (README), with the project's classes:
//   java -cp target/classes stubs/DeviceStandIn.java SERNR NAME VERSION HTTP_PORT

import de.evbelor.net.mcast.packets.v2.Header;
import de.evbelor.net.mcast.utils.MCastTools;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Collections;

import static de.evbelor.net.mcast.utils.MCastGlobals.*;

public class DeviceStandIn {

    static final int PORT = 1735;

    public static void main(String[] args) throws Exception {
        int sernr = Integer.parseInt(args[0]);
        short httpPort = (short) Integer.parseInt(args[3]);
        InetAddress group = InetAddress.getByName("239.192.168.27");
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (ni.isLoopback() || !ni.isUp() || !ni.supportsMulticast()) continue;
            Inet4Address address = null;
            for (InetAddress a : Collections.list(ni.getInetAddresses()))
                if (a instanceof Inet4Address) address = (Inet4Address) a;
            if (address == null) continue;
            MulticastSocket socket = new MulticastSocket(PORT);
            socket.setNetworkInterface(ni);
            socket.joinGroup(new InetSocketAddress(group, 0), ni);
            byte[] beacon = beacon(address, sernr, args[1], args[2], httpPort);
            new Thread(() -> answer(socket, group, beacon)).start();
            System.out.println("device " + args[1] + " listening on " + ni.getName() + " as " + address.getHostAddress());
        }
    }

    /** Header (command 2, EPV3, this interface's address) and the 144-byte beacon body. */
    static byte[] beacon(Inet4Address address, int sernr, String name, String version, short httpPort) {
        Header header = Header.getInstance(BMX_MCAST_CMD_BEACON, BMX_MCAST_TYPE_EPV3);
        header.setProperty(HEADER_IP, address.getAddress());
        byte[] data = new byte[BMX_MCAST_MAX_PAYLOAD_VERSION2];
        System.arraycopy(header.getBytes(), 0, data, 0, HEADER_DATA_LENGTH);
        MCastTools.setInt(sernr, data, HEADER_DATA_LENGTH);
        MCastTools.setString(name, data, HEADER_DATA_LENGTH + 8, BMX_MAX_SYSNAME_LENGTH);
        MCastTools.setString(version, data, HEADER_DATA_LENGTH + 40, 15);
        MCastTools.setShort(httpPort, data, HEADER_DATA_LENGTH + 126);
        return data;
    }

    static void answer(MulticastSocket socket, InetAddress group, byte[] beacon) {
        DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
        while (true) {
            try {
                socket.receive(p);
                byte[] d = p.getData();
                if (p.getLength() >= HEADER_DATA_LENGTH && d[1] == BMX_MCAST_VERSION
                        && MCastTools.getShort(d, 2) == BMX_MCAST_CMD_DISCOVER) {
                    Thread.sleep(500); // as MulticastThread, answers after a delay
                    socket.send(new DatagramPacket(beacon, beacon.length, group, PORT));
                    System.out.println("answered a discover from " + p.getAddress().getHostAddress() + " with a beacon");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }
}
