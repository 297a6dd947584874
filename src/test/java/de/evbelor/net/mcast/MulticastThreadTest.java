/*
 * Drives a MulticastThread end to end over real sockets. The static setup starts one thread on
 * PORT with two Recorder listeners, the first of which throws on JSON. It then joins a peer socket
 * to the same group on interface cv0. Each test sends raw bytes from the peer and waits on the
 * shared queue the listeners fill. The thread, the peer and the queue are shared by all tests, so
 * next skips events with other tags, and leftovers from an earlier test don't break a later one.
 */
package de.evbelor.net.mcast;

import static de.evbelor.net.mcast.utils.MCastGlobals.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.evbelor.net.mcast.packets.v1.Beacon;
import de.evbelor.net.mcast.packets.v2.EpDatagram;
import de.evbelor.net.mcast.packets.v2.Header;
import de.evbelor.net.mcast.utils.MCastTools;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs in the tests' own network namespace; the test socket plays the other side on cv0. */
public class MulticastThreadTest {

    /**
     * The thread and the peer both bind this port and send to the group on it. That is why the
     * peer in the discover test receives the thread's answer.
     */
    private static final int PORT = 1736;
    /**
     * Every Recorder fills this queue from the multicast thread. Each entry is a tag followed by
     * the listener call's arguments: index 1 is the datagram, and 2 and 3 are the sender's address
     * and port.
     */
    private static final LinkedBlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
    private static MulticastThread thread;
    private static MulticastSocket peer;

    @BeforeClass
    public static void start() throws Exception {
        // The third argument is the type this side announces itself with:
        // discoverIsAnsweredWithABeaconOfTheOwnerType expects BMX_MCAST_TYPE_CONFIG in the
        // answering beacon.
        thread = new MulticastThread(MulticastThread.DEFAULT_GROUP_ADDRESS, PORT, BMX_MCAST_TYPE_CONFIG, false);
        // A listener that fails on JSON must not keep the next one from it.
        thread.addListener(new Recorder() {
            @Override
            public void receivedJSON(EpDatagram datagram, InetAddress address, int port) {
                // The exception is thrown inside the thread's dispatch.
                // jsonReachesEveryListenerWithItsSender passes only if the second Recorder still
                // gets the event.
                throw new IllegalStateException("listener failure");
            }
        });
        thread.addListener(new Recorder());
        // Both listeners are added before start, so no datagram can be dispatched to only one of
        // them.
        thread.start();
        NetworkInterface cv0 = NetworkInterface.getByName("cv0");
        peer = new MulticastSocket(PORT);
        peer.setNetworkInterface(cv0);
        peer.joinGroup(new InetSocketAddress(MulticastThread.DEFAULT_GROUP_ADDRESS, 0), cv0);
        // Bounds peer.receive in the discover test to six seconds, so a missing answer fails the
        // test instead of blocking it.
        peer.setSoTimeout(6000);
        // Gives the thread time to open and join its socket. UDP datagrams sent to the group
        // before it listens are not kept for it.
        Thread.sleep(500);
    }

    @AfterClass
    public static void stop() throws Exception {
        // The join is bounded to five seconds, so teardown goes on and closes the peer even if the
        // thread has not ended.
        thread.interrupt();
        thread.join(5000);
        peer.close();
    }

    private static void send(byte[] data) throws Exception {
        peer.send(new DatagramPacket(data, data.length, MulticastThread.DEFAULT_GROUP_ADDRESS, PORT));
    }

    /**
     * Waits at most six seconds for each entry and drops entries with other tags, so those entries
     * are gone for later tests too. A queue that stays empty for six seconds ends in an
     * AssertionError naming the tag.
     */
    private static Object[] next(String event) throws Exception {
        for (Object[] e; (e = received.poll(6, TimeUnit.SECONDS)) != null; ) {
            if (e[0].equals(event)) return e;
        }
        throw new AssertionError("no " + event);
    }

    @Test
    public void v1BeaconReachesReceivedBeacon() throws Exception {
        // A 12-byte v1 header followed by a 93-byte body; offsets below are counted from the body
        // start at 12. Serial 1234 gives "BT0000001234", the name "Panel" sits at 10 in a 31-byte
        // field, and bytes 10, 231, 0, 9 at 42 to 45 give /10.231.0.9. The ints 3 at 46 and 1 at
        // 58 read back as version "3.0.0.pre1".
        byte[] data = new byte[12 + 93];
        data[1] = 0x01;
        data[2] = 2;
        MCastTools.setInt(1234, data, 12);
        MCastTools.setString("Panel", data, 12 + 10, 31);
        data[12 + 42] = 10;
        data[12 + 43] = (byte) 231;
        data[12 + 45] = 9;
        MCastTools.setInt(3, data, 12 + 46);
        MCastTools.setInt(1, data, 12 + 58);
        send(data);
        Beacon beacon = (Beacon) next("beaconV1")[1];
        assertEquals("Panel (BT0000001234)", beacon.toString());
        assertEquals("/10.231.0.9", beacon.getInetAddress().toString());
        assertEquals("3.0.0.pre1", beacon.getCompleteVersion());
    }

    @Test
    public void beaconsOfTypesNotAcceptedAreDropped() throws Exception {
        // 144 zero bytes: the v2 beacon body length; EpDatagramTest shows 143 is refused. VISU is
        // sent before DATALOGGER, so if VISU were dispatched it would be the first beaconV2
        // returned.
        byte[] body = new byte[144];
        for (short type : new short[] {BMX_MCAST_TYPE_VISU, BMX_MCAST_TYPE_DATALOGGER}) {
            byte[] header = Header.getInstance(BMX_MCAST_CMD_BEACON, type).getBytes();
            byte[] data = Arrays.copyOf(header, header.length + body.length);
            send(data);
        }
        EpDatagram beacon = (EpDatagram) next("beaconV2")[1];
        assertEquals(BMX_MCAST_TYPE_DATALOGGER, beacon.getHeader().getPropertyShort(HEADER_TYPE));
        // Lets a late VISU beacon arrive before the queue is scanned for one.
        Thread.sleep(300);
        for (Object[] e : received) {
            assertTrue(!e[0].equals("beaconV2") || ((EpDatagram) e[1]).getHeader().getPropertyShort(HEADER_TYPE) != BMX_MCAST_TYPE_VISU);
        }
    }

    @Test
    public void jsonReachesEveryListenerWithItsSender() throws Exception {
        byte[] header = Header.getInstance(BMX_MCAST_CMD_JSON, BMX_MCAST_TYPE_EPV3).getBytes();
        byte[] text = "{\"on\":true}".getBytes();
        byte[] data = Arrays.copyOf(header, header.length + text.length);
        System.arraycopy(text, 0, data, header.length, text.length);
        send(data);
        Object[] json = next("json");
        assertEquals("{\"on\":true}", ((EpDatagram) json[1]).getBody().getPropertyString(BODY_JSON_DATA));
        assertEquals("10.231.0.1", ((InetAddress) json[2]).getHostAddress());
        assertEquals(PORT, json[3]);
    }

    @Test
    public void discoverIsAnsweredWithABeaconOfTheOwnerType() throws Exception {
        // The reply loop skips everything on the group that is not a beacon, including the peer's
        // own discover looped back. It reads the command as the short at offset 2.
        send(EpDatagram.getDiscoverDatagram(BMX_MCAST_TYPE_EPV3).getBytes());
        DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
        do {
            peer.receive(p);
        } while (MCastTools.getShort(p.getData(), 2) != BMX_MCAST_CMD_BEACON);
        // Parsed with p.getLength() rather than the 1024-byte buffer, so only the bytes actually
        // received count.
        EpDatagram beacon = new EpDatagram(p.getData(), 0, p.getLength());
        assertEquals(BMX_MCAST_TYPE_CONFIG, beacon.getHeader().getPropertyShort(HEADER_TYPE));
    }

    /**
     * Each callback appends a tagged array to received. The anonymous subclass in start replaces
     * only receivedJSON.
     */
    static class Recorder implements DatagramListener {
        @Override
        public void receivedBeacon(Beacon beacon) {
            received.add(new Object[] {"beaconV1", beacon});
        }

        @Override
        public void receivedBeacon(EpDatagram datagram) {
            received.add(new Object[] {"beaconV2", datagram});
        }

        @Override
        public void receivedConfig(EpDatagram datagram, InetAddress address, int port) {
            received.add(new Object[] {"config", datagram, address, port});
        }

        @Override
        public void receivedJSON(EpDatagram datagram, InetAddress address, int port) {
            received.add(new Object[] {"json", datagram, address, port});
        }
    }
}
