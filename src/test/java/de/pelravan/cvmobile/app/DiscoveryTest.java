/*
 * Runs the app's discovery against a simulated device. A test socket on port 1735, joined to the
 * group on cv0, waits for the app's discover and answers with a v2 beacon, and the plugin's kept
 * callback must report that device as JSON. The test then checks that discovery ends when the
 * activity is paused and stopped, and comes back when it is started again. Last, it checks that
 * STOP_DISCOVERY ends the listener threads and leaves no Wi-Fi lock active.
 */
package de.pelravan.cvmobile.app;

import static de.evbelor.net.mcast.utils.MCastGlobals.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import de.evbelor.net.mcast.MulticastThread;
import de.evbelor.net.mcast.packets.v2.Header;
import de.evbelor.net.mcast.utils.MCastTools;
import de.pelravan.cvmobile2.app.MainActivity;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** In the tests' own network namespace the test plays the device on cv0. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    private static final InetAddress GROUP = MulticastThread.DEFAULT_GROUP_ADDRESS;

    /** Waits for the app's discover datagram and answers it with this device's beacon. */
    private static void answerDiscover(MulticastSocket device) throws Exception {
        // The 1024-byte buffer is reused for each receive. The command is read from the short at
        // offset 2, and other datagrams on the group are skipped.
        DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
        do {
            device.receive(p);
        } while (MCastTools.getShort(p.getData(), 2) != BMX_MCAST_CMD_DISCOVER);
        Thread.sleep(500); // devices answer after a delay, as MulticastThread does
        Header header = Header.getInstance(BMX_MCAST_CMD_BEACON, BMX_MCAST_TYPE_EPV3);
        header.setProperty(HEADER_IP, new byte[] {10, (byte) 231, 0, 1});
        byte[] data = new byte[BMX_MCAST_MAX_PAYLOAD_VERSION2];
        System.arraycopy(header.getBytes(), 0, data, 0, HEADER_DATA_LENGTH);
        MCastTools.setInt(4711, data, HEADER_DATA_LENGTH);
        MCastTools.setString("Haus Panel", data, HEADER_DATA_LENGTH + 8, 31);
        MCastTools.setString("3.2.1", data, HEADER_DATA_LENGTH + 40, 15);
        MCastTools.setShort((short) 8080, data, HEADER_DATA_LENGTH + 126);
        // Port 1735 is the one the app is expected to listen on; the device socket is bound to it
        // as well.
        device.send(new DatagramPacket(data, data.length, GROUP, 1735));
    }

    private static boolean listenersRunning() {
        // Discovery listener threads are recognised by the name prefix "MulticastSocket_". Any
        // live thread with that prefix counts.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.isAlive() && t.getName().startsWith("MulticastSocket_"));
    }

    private static void awaitListenersGone() throws InterruptedException {
        // Polls for up to 50 × 100 ms = 5 s.
        for (int i = 0; i < 50 && listenersRunning(); i++) Thread.sleep(100);
        assertTrue("listener threads still running", !listenersRunning());
    }

    @Test
    public void discoveryReportsDevicesUntilStoppedAndFollowsTheActivity() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        CVNativePlugin plugin = RecordingCallback.plugin(controller.get());
        RecordingCallback callback = new RecordingCallback(RecordingCallback.webView(controller.get()));
        NetworkInterface cv0 = NetworkInterface.getByName("cv0");
        // Try-with-resources closes the device before the final START_DISCOVERY, so that round
        // gets no answer and only cleanup is checked.
        try (MulticastSocket device = new MulticastSocket(1735)) {
            device.setNetworkInterface(cv0);
            device.joinGroup(new InetSocketAddress(GROUP, 0), cv0);
            device.setSoTimeout(10000);

            plugin.execute("START_DISCOVERY", "[]", callback);
            answerDiscover(device);
            PluginResult result = callback.next();
            // The callback is kept open so that each further device found can be reported on it.
            assertTrue(result.getKeepCallback());
            JSONObject found = new JSONObject(result.getMessage());
            assertEquals("/10.231.0.1", found.getString("host"));
            assertEquals(8080, found.getInt("port_http"));
            assertEquals("Haus Panel", found.getString("name"));
            assertEquals("BT0000004711", found.getString("sernr"));
            assertEquals("3.2.1", found.getString("version"));

            // Pausing and stopping must end the listener threads. The empty queue shows that no
            // result arrived after the stop.
            controller.pause().stop();
            awaitListenersGone();
            assertTrue("no result after the stop", callback.results.isEmpty());
            // Starting the activity again must resume discovery on the same callback, without
            // another START_DISCOVERY.
            controller.start();
            answerDiscover(device);
            assertEquals("Haus Panel", new JSONObject(callback.next().getMessage()).getString("name"));
        }
        plugin.execute("START_DISCOVERY", "[]", callback);
        // Stopping right after starting must still end the threads.
        plugin.execute("STOP_DISCOVERY", "[]", callback);
        awaitListenersGone();
        WifiManager wifi = (WifiManager) controller.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Zero active Wi-Fi locks means every lock the discovery took has been released.
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }
}
