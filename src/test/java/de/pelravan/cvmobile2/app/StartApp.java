package de.pelravan.cvmobile2.app;

import de.pelravan.cvmobile.app.RecordingCallback;

import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, the Android host here, and prints what came up:
 * {@code mvn -q test -Dtest=StartApp}. Its name keeps it out of the test run. With
 * {@code -Ddiscover=SECONDS} it also runs START_DISCOVERY, as the web page does, and prints each
 * device found until none came for that long.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        CordovaWebView webView = RecordingCallback.webView(activity);
        System.out.println("MainActivity is up; its web view loaded " + webView.getUrl());
        System.out.println(webView.getPluginManager().getPlugin("CVNativePlugin") != null
                ? "CVNativePlugin is loaded" : "CVNativePlugin is NOT loaded");
        String seconds = System.getProperty("discover");
        if (seconds == null) return;
        RecordingCallback callback = new RecordingCallback(webView);
        RecordingCallback.plugin(activity).execute("START_DISCOVERY", "[]", callback);
        for (PluginResult r; (r = callback.results.poll(Long.parseLong(seconds), TimeUnit.SECONDS)) != null; ) {
            System.out.println("found " + r.getMessage());
        }
        RecordingCallback.plugin(activity).execute("STOP_DISCOVERY", "[]", callback);
    }
}
