/*
 * Tests SIPController through the plugin and the activity lifecycle. The incoming-call listener
 * must be registered only while the activity is started. UPDATE_SIP_CONFIG must keep the config
 * only once a host is given and each permission is granted. An incoming call must show a dialog of
 * intercom buttons fetched over HTTP from a loopback server. Clicking a button must send DTMF
 * tones or an HTTP request.
 */
package de.pelravan.cvmobile.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import de.pelravan.cvmobile2.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.abtollc.sdk.AbtoApplication;
import org.abtollc.sdk.AbtoPhone;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SIPControllerTest {

    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final CVNativePlugin plugin = RecordingCallback.plugin(activity);
    private final RecordingCallback callback = new RecordingCallback(RecordingCallback.webView(activity));
    private final SharedPreferences prefs = activity.getApplication().getSharedPreferences(SIPController.SIP_PREFS_NAME, 0);
    private final ShadowApplication app = shadowOf(activity.getApplication());

    /**
     * Every UPDATE_SIP_CONFIG answers OK, even when the config is not kept and a permission is
     * asked for instead.
     */
    private void updateSipConfig(String args) throws Exception {
        plugin.execute("UPDATE_SIP_CONFIG", args, callback);
        assertEquals(PluginResult.Status.OK.ordinal(), callback.next().getStatus());
    }

    private void assertAskedFor(String permission) {
        // Expects exactly this one permission in the latest request, so each update asks for the
        // first missing permission only.
        assertArrayEquals(new String[] {permission}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    /** What start() registered on the phone; the licence check keeps real calls from it. */
    private AbtoPhone.OnIncomingCallListener incomingCallListener() throws Exception {
        // The value is read by reflection because the phone gives no getter for it. A null value
        // means no listener is registered.
        Field listener = AbtoPhone.class.getDeclaredField("incomingCallListener");
        listener.setAccessible(true);
        return (AbtoPhone.OnIncomingCallListener) listener.get(((AbtoApplication) activity.getApplication()).getAbtoPhone());
    }

    @Test
    public void sipListeningFollowsTheActivity() throws Exception {
        assertNotNull(incomingCallListener());
        controller.pause().stop();
        // Pausing and stopping the activity must unregister the listener, and starting it must
        // register it again.
        assertNull(incomingCallListener());
        controller.start();
        assertNotNull(incomingCallListener());
    }

    @Test
    public void sipConfigIsKeptOnlyWithHostTokenAndEachPermission() throws Exception {
        // Arguments are user, password, host, token and a fifth value. With an empty host, no
        // permission is even asked for.
        updateSipConfig("[\"42\",\"geheim\",\"\",\"tok\",\"fb\"]");
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The token here is the string "null", not a JSON null.
        String config = "[\"42\",\"geheim\",\"127.0.0.1\",\"null\",\"fb\"]";
        updateSipConfig(config);
        assertAskedFor(Manifest.permission.USE_SIP);
        app.grantPermissions(Manifest.permission.USE_SIP);
        updateSipConfig(config);
        assertAskedFor(Manifest.permission.READ_PHONE_STATE);
        app.grantPermissions(Manifest.permission.READ_PHONE_STATE);
        updateSipConfig(config);
        assertAskedFor(Manifest.permission.SCHEDULE_EXACT_ALARM);
        // While any permission is still missing, nothing is stored.
        assertNull(prefs.getString(SIPController.KEY_INTERCOM_TOKEN, null));

        app.grantPermissions(Manifest.permission.SCHEDULE_EXACT_ALARM);
        updateSipConfig(config);
        // With the token "null", the fifth argument "fb" is stored as the intercom token.
        assertEquals("fb", prefs.getString(SIPController.KEY_INTERCOM_TOKEN, null));
        long first = prefs.getLong("account.id", -1);
        updateSipConfig("[\"43\",\"geheim\",\"127.0.0.1\",\"tok\",\"fb\"]");
        assertEquals("tok", prefs.getString(SIPController.KEY_INTERCOM_TOKEN, null));
        // Saving a changed config, here user 43 and token "tok", raises the stored account.id by
        // one.
        assertEquals(first + 1, prefs.getLong("account.id", -1));
    }

    @Test
    public void incomingCallShowsTheIntercomButtons() throws Exception {
        // One group with three buttons: a DTMF tone "*1", a GET whose URL has {host}, {user} and
        // {password} placeholders, and a method written in lower case as "post".
        String groups = "{\"groups\":[{\"name\":\"Haustür\",\"buttons\":["
                + "{\"name\":\"Licht\",\"method\":\"DTMF\",\"tone\":\"*1\"},"
                + "{\"name\":\"Öffnen\",\"method\":\"GET\",\"url\":\"http://{host}/door/open?user={user}&password={password}\"},"
                + "{\"name\":\"Klingel\",\"method\":\"post\",\"url\":\"http://{host}/bell\"}]}]}";
        LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // The groups are returned with 200 only when X-BT-instant-access equals "tok". Any
            // other request gets 401 with no body, since -1 means no response body.
            byte[] body = "tok".equals(exchange.getRequestHeaders().getFirst("X-BT-instant-access"))
                    ? groups.getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 401, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            app.grantPermissions(Manifest.permission.USE_SIP, Manifest.permission.READ_PHONE_STATE, Manifest.permission.SCHEDULE_EXACT_ALARM);
            updateSipConfig("[\"42\",\"geheim\",\"127.0.0.1\",\"tok\",\"fb\"]");

            // Call id 7 from "sip:door@intercom"; the dialog is titled with the remote address.
            incomingCallListener().onIncomingCall(7, "sip:door@intercom");
            // The dialog appears only after the groups fetch, so this waits up to 200 × 50 ms = 10
            // s, running the main looper each time.
            for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("sip:door@intercom", shadowOf(dialog).getTitle().toString());
            // The dialog's view is a LinearLayout whose children are the buttons in group order.
            LinearLayout buttons = (LinearLayout) shadowOf(dialog).getView();
            Button light = (Button) buttons.getChildAt(0);
            Button door = (Button) buttons.getChildAt(1);
            assertEquals("Licht", light.getText().toString());
            assertEquals("Öffnen", door.getText().toString());

            PrintStream out = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            // System.out is captured because the DTMF click prints each tone as it sends it. The
            // original stream is restored in the finally block.
            System.setOut(new PrintStream(printed, true));
            try {
                light.performClick();
            } finally {
                System.setOut(out);
            }
            // The tone "*1" is sent one character at a time on call 7, first "*" and then "1".
            assertTrue(printed.toString().contains("call 7 tone *") && printed.toString().contains("call 7 tone 1"));

            door.performClick();
            requests.poll(10, TimeUnit.SECONDS); // the groups
            // The first request is the groups fetch. The placeholders are filled from the config:
            // user 42 and password geheim.
            assertEquals("GET /door/open?user=42&password=geheim", requests.poll(10, TimeUnit.SECONDS));
            ((Button) buttons.getChildAt(2)).performClick();
            // The lower-case "post" is sent as a POST.
            assertEquals("POST /bell", requests.poll(10, TimeUnit.SECONDS));
        } finally {
            // A delay of 0 stops the server at once so port 80 is free for later runs.
            server.stop(0);
        }
    }
}
