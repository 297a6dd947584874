/*
 * Bridges Cordova JavaScript calls to Android services: execute dispatches action strings to a
 * device check, multicast device discovery, ambient sensor streaming, screen orientation, a stored
 * fullscreen flag and SIP configuration. Discovery and sensor streaming each keep the caller's
 * CallbackContext in a field and answer it again and again with kept-alive results; clearing that
 * field is what makes the listeners drop further events. The multicast thread and the Wi-Fi
 * multicast lock are only changed while holding the plugin's monitor, so stopDiscovery and the
 * deferred start in initDiscovery cannot interleave. The lifecycle hooks stop and restart
 * discovery, sensors and the SIP incoming-call listener, reusing whichever callbacks are still
 * stored.
 */
package de.pelravan.cvmobile.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import de.evbelor.net.mcast.DatagramListener;
import de.evbelor.net.mcast.MulticastThread;
import de.evbelor.net.mcast.packets.v1.Beacon;
import de.evbelor.net.mcast.packets.v2.BodyBeaconEP;
import de.evbelor.net.mcast.packets.v2.EpDatagram;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static de.evbelor.net.mcast.utils.MCastGlobals.*;

/**
 * Implementing SensorEventListener lets the plugin register itself with every sensor, so a single
 * unregisterListener(this) in stopSensors detaches all of them at once.
 */
public class CVNativePlugin extends CordovaPlugin implements SensorEventListener {

    /**
     * Sensor type numbers outside the platform constants; getDefaultSensor returns null on devices
     * without them, and the same numbers come back to JavaScript in the "sensor" field.
     */
    private static final int CUSTOM_SENSOR_TYPE_CO2 = 0x10000;
    private static final int CUSTOM_SENSOR_TYPE_TVOC = 0x10001;

    /**
     * Non-null means discovery results are wanted; the beacon listener reads it from the multicast
     * thread.
     */
    private CallbackContext discoveryCallback = null;
    /**
     * Non-null means sensor readings are wanted; onSensorChanged checks it before every send.
     */
    private CallbackContext sensorDataCallback = null;

    private SensorManager sensorManager;
    private long lastUpdate = 0;

    private Sensor co2Sensor;
    private Sensor humiditySensor;
    private Sensor lightSensor;
    private Sensor proximitySensor;
    private Sensor tempSensor;
    private Sensor tvocSensor;

    /**
     * Compared by identity in the deferred start thread to detect that a stop or a newer start has
     * replaced this discovery.
     */
    private MulticastThread mcast;
    private WifiManager.MulticastLock lock;
    /**
     * Built in pluginInitialize, so every action and lifecycle hook that uses it relies on
     * initialization having run first.
     */
    private SIPController sipController;

    public CVNativePlugin(){
        super();
        System.out.println("CVNativePlugin constructor...");
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("hello".equals(action)) {
            String message = "Plugin says HELLO!";
            callbackContext.success(message);
            return true;
        }
        else if ("CHECK_HTS10".equals(action)) {
            // Checks the device's product name; a mismatch answers with error code 0 rather than a
            // message.
            if("HTS10".equals(Build.PRODUCT)) {
                callbackContext.success();
            } else {
                callbackContext.error(0);
            }
            return true;
        }
        else if ("START_DISCOVERY".equals(action)) {
            // Must be stored before startDiscovery, which returns at once while the field is null.
            discoveryCallback = callbackContext;
            startDiscovery();
            return true;
        }
        else if ("STOP_DISCOVERY".equals(action)) {
            // Cleared before stopping so a beacon delivered during shutdown is dropped by the
            // listener's null check.
            discoveryCallback = null;
            stopDiscovery();
            return true;
        }
        else if ("START_SENSORS".equals(action)) {
            // Sensor setup runs on Cordova's thread pool; the callback is assigned inside the
            // runnable, right before startSensors checks it.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    sensorDataCallback = callbackContext;
                    startSensors();
                }
            });
            return true;
        }
        else if ("STOP_SENSORS".equals(action)) {
            // Cleared first so onSensorChanged ignores events that still arrive before
            // unregistering takes effect.
            sensorDataCallback = null;
            stopSensors();
            return true;
        }
        else if ("SET_ORIENTATION".equals(action)) {
            // Any value other than the three names leaves the orientation as it is; FREE maps to
            // SCREEN_ORIENTATION_SENSOR, which follows the device's rotation.
            if("FREE".equals(args.getString(0))) {
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            if("LANDSCAPE".equals(args.getString(0))) {
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            if("PORTRAIT".equals(args.getString(0))) {
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            return true;
        }
        else if ("SET_FULLSCREEN".equals(action)) {
            // Only stores the flag in preferences; nothing here applies it to the current window.
            setFullscreenMode(args.getBoolean(0));
            return true;
        }
        else if ("UPDATE_SIP_CONFIG".equals(action)) {
            // A JSONException from reading the arguments propagates out of execute; otherwise OK
            // is sent with the callback id as its message, even when updateConfig returned early
            // without applying anything.
            sipController.updateConfig(args);
            PluginResult r = new PluginResult(PluginResult.Status.OK, callbackContext.getCallbackId());
            callbackContext.sendPluginResult(r);
        }
        return true;
    }

    @Override
    protected void pluginInitialize() {
        sipController = new SIPController(cordova);
    }

    /**
     * onStart also calls this, so discovery resumes after a stop only while a START_DISCOVERY
     * callback is still stored.
     */
    public void startDiscovery() {
        if(discoveryCallback == null) return;
        initDiscovery();
    }

    /**
     * Nulling mcast under the monitor is what makes a start thread still waiting in initDiscovery
     * abandon its work; the lock is released only when actually held.
     */
    public synchronized void stopDiscovery() {
        if(mcast != null) {
            mcast.interrupt();
            mcast = null;
        }
        if(lock != null && lock.isHeld()) lock.release();
        lock = null;
    }

    /**
     * Looks the sensors up again on every call, since onStart also enters here to re-register
     * after onStop unregistered them.
     */
    public void startSensors() {
        if(sensorDataCallback == null) return;
        sensorManager = (SensorManager) cordova.getActivity().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        if(sensorManager == null) {
            System.out.println("sensorManager not found");
        } else {
            co2Sensor = sensorManager.getDefaultSensor(CUSTOM_SENSOR_TYPE_CO2);
            humiditySensor = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            tempSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
            tvocSensor = sensorManager.getDefaultSensor(CUSTOM_SENSOR_TYPE_TVOC);
            // sampling period in microseconds (15 s)
            if (co2Sensor != null) {
                sensorManager.registerListener(this, co2Sensor, 15000000);
            }
            if (humiditySensor != null) {
                sensorManager.registerListener(this, humiditySensor, 15000000);
            }
            if (lightSensor != null) {
                sensorManager.registerListener(this,lightSensor, 15000000);
            }
            if (tempSensor != null) {
                sensorManager.registerListener(this, tempSensor, 15000000);
            }
            if (tvocSensor != null) {
                sensorManager.registerListener(this, tvocSensor, 15000000);
            }
        }
    }

    /**
     * sensorManager is kept, so a later stopSensors without an intervening start just unregisters
     * nothing.
     */
    public void stopSensors() {
        if(sensorManager != null) sensorManager.unregisterListener(this);
    }

    public void setScreenOrientation(int orientation) {
        cordova.getActivity().setRequestedOrientation(orientation);
    }

    public void setFullscreenMode(boolean enabled) {
        // commit writes synchronously, so the flag is on disk when the call returns.
        SharedPreferences prefs = cordova.getActivity().getSharedPreferences("CVMobileApp", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("fullscreen_mode", enabled);
        edit.commit();
    }

    /**
     * Tears down any previous discovery first, so at most one multicast thread and one lock exist;
     * the new thread is built here but started later on a worker thread.
     */
    private synchronized void initDiscovery() {
        stopDiscovery();
        try {
            this.mcast = new MulticastThread(
                    InetAddress.getByName(MulticastThread.DEFAULT_IP),
                    MulticastThread.DEFAULT_PORT,
                    BMX_MCAST_TYPE_VISU,
                    false);

            // Only the EpDatagram beacon callback does anything; the other callbacks ignore their
            // input.
            this.mcast.addListener(new DatagramListener() {
                @Override
                public void receivedJSON(EpDatagram request, InetAddress address, int port) { }
                @Override
                public void receivedConfig(EpDatagram request, InetAddress address, int port) { }
                @Override
                public void receivedBeacon(Beacon beacon) { }

                @Override
                public void receivedBeacon(EpDatagram epDatagram) {
                    // Read once into a local so a concurrent STOP_DISCOVERY nulling the field
                    // cannot slip in between the check and the send.
                    CallbackContext callback = discoveryCallback;
                    if(callback == null) return;
                    System.out.println("RECEIVED BEACON EpDatagram FROM "+epDatagram.getHeader().getInetAddress(HEADER_IP));
                    BodyBeaconEP bp = (BodyBeaconEP)epDatagram.getBody();
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("host", epDatagram.getHeader().getInetAddress(HEADER_IP).toString());
                        // The port arrives as a signed short; masking yields 0 to 65535, e.g. port
                        // 41248 stored as -24288 comes out as 41248 again.
                        jsonObject.put("port_http", bp.getPropertyShort(BODY_BEACON_PORT_HTTP) & 0xFFFF);
                        jsonObject.put("name", bp.getPropertyString(BODY_BEACON_NAME));
                        jsonObject.put("sernr", bp.getSerialNrString());
                        jsonObject.put("version", bp.getCompleteVersion());
                        PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
                        // Keeping the callback lets later beacons reach the same JavaScript
                        // callback.
                        result.setKeepCallback(true);
                        callback.sendPluginResult(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Captured so the worker can tell whether this discovery is still the current one.
            final MulticastThread discovery = this.mcast;
            new Thread() {
                @Override
                public void run() {
                    // Holding the monitor stops stopDiscovery from releasing or nulling state
                    // while the lock is acquired and the thread started.
                    synchronized (CVNativePlugin.this) {
                        // a stop or another start came first: this discovery is no longer the plugin's
                        if(mcast != discovery) return;
                        WifiManager wifi = (WifiManager) cordova.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if(wifi != null)
                        {
                            // A multicast lock lets the Wi-Fi interface deliver multicast packets
                            // to the app; it is stored so stopDiscovery can release it.
                            lock = wifi.createMulticastLock("WifiDevices");
                            lock.acquire();
                        }
                        discovery.start();
                    }
                    // The discovery datagram is sent after leaving the monitor, so a slow send
                    // does not hold up stopDiscovery.
                    System.out.println("SENDING DISCOVERY DATAGRAM");
                    discovery.sendBytes(EpDatagram.getDiscoverDatagram(BMX_MCAST_TYPE_EPV3).getBytes());
                }
            }.start();

        } catch (IOException e) {
            // If resolving the address or creating the thread fails, discovery just does not start
            // and the callback gets no result.
            e.printStackTrace();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only the first value of each event is reported, tagged with the sensor's type number.
        if(sensorDataCallback == null) return;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sensor", event.sensor.getType());
            jsonObject.put("value", event.values[0]);
            PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
            result.setKeepCallback(true);
            sensorDataCallback.sendPluginResult(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onStop() {
        super.onStop();
        System.out.println("plugin stop");
        stopDiscovery();
        stopSensors();
        sipController.stop();
    }

    @Override
    public void onStart() {
        super.onStart();
        System.out.println("plugin start");
        startDiscovery();
        startSensors();
        sipController.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopDiscovery();
        stopSensors();
        this.sipController = null;
    }
}
