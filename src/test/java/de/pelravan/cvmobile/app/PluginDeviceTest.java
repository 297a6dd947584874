/*
 * Exercises CVNativePlugin's device actions under Robolectric. The sensor test registers shadow
 * sensors and checks that START_SENSORS listens to each of them and that readings arrive as JSON
 * on the kept callback. It also checks that a lifecycle stop unregisters the listeners, a start
 * registers them again, and STOP_SENSORS removes them. The other tests map orientation names to
 * ActivityInfo constants and check that CHECK_HTS10 answers by Build.PRODUCT.
 */
package de.pelravan.cvmobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import de.pelravan.cvmobile2.app.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The plugin's device actions; Robolectric's shadows play the panel. */
@RunWith(RobolectricTestRunner.class)
public class PluginDeviceTest {

    /**
     * JUnit creates a new instance for each test method, so every test gets its own activity,
     * plugin and callback.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final CVNativePlugin plugin = RecordingCallback.plugin(controller.get());
    private final RecordingCallback callback = new RecordingCallback(RecordingCallback.webView(controller.get()));

    @Test
    public void sensorReadingsReachTheKeptCallbackWhileStarted() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        // CO2, light and TVOC; no humidity or temperature sensor.
        Sensor co2 = ShadowSensor.newInstance(0x10000);
        // Only the sensors added here exist, so the plugin must cope with missing humidity and
        // temperature sensors.
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        Sensor tvoc = ShadowSensor.newInstance(0x10001);
        sensors.addSensor(co2);
        sensors.addSensor(light);
        sensors.addSensor(tvoc);

        plugin.execute("START_SENSORS", "[]", callback);
        // Registration may happen off the test thread. This waits up to 100 × 50 ms = 5 s for the
        // last sensor added.
        for (int i = 0; i < 100 && !sensors.hasListener(plugin, tvoc); i++) Thread.sleep(50);
        assertTrue(sensors.hasListener(plugin, co2) && sensors.hasListener(plugin, light) && sensors.hasListener(plugin, tvoc));

        // A CO2 event of 812 must come back as sensor 0x10000 with value 812.0.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(co2, new float[] {812f}).setTimestamp(1).build(), co2);
        PluginResult result = callback.next();
        assertTrue(result.getKeepCallback());
        JSONObject reading = new JSONObject(result.getMessage());
        assertEquals(0x10000, reading.getInt("sensor"));
        assertEquals(812.0, reading.getDouble("value"), 0.0);

        controller.pause().stop();
        // After pause and stop, the plugin must hold no registration on any sensor.
        assertFalse(sensors.hasListener(plugin));
        controller.start();
        // Starting again registers the listeners without another START_SENSORS.
        assertTrue(sensors.hasListener(plugin, light));
        plugin.execute("STOP_SENSORS", "[]", callback);
        assertFalse(sensors.hasListener(plugin));
    }

    @Test
    public void orientationFollowsTheRequest() throws Exception {
        // LANDSCAPE maps to LANDSCAPE, PORTRAIT to PORTRAIT, and FREE to SENSOR, which follows the
        // device's rotation.
        plugin.execute("SET_ORIENTATION", "[\"LANDSCAPE\"]", callback);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
        plugin.execute("SET_ORIENTATION", "[\"PORTRAIT\"]", callback);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());
        plugin.execute("SET_ORIENTATION", "[\"FREE\"]", callback);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, controller.get().getRequestedOrientation());
    }

    @Test
    public void hts10CheckAnswersByProduct() throws Exception {
        plugin.execute("CHECK_HTS10", "[]", callback);
        PluginResult other = callback.next();
        // On the default product the answer is ERROR with the message "0".
        assertEquals(PluginResult.Status.ERROR.ordinal(), other.getStatus());
        assertEquals("0", other.getMessage());
        // Robolectric resets Build values between tests, so this product holds only for the second
        // call.
        ShadowBuild.setProduct("HTS10");
        plugin.execute("CHECK_HTS10", "[]", callback);
        assertEquals(PluginResult.Status.OK.ordinal(), callback.next().getStatus());
    }
}
