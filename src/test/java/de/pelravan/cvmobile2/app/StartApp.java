package de.pelravan.cvmobile2.app;

import de.pelravan.cvmobile.app.RecordingCallback;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, the Android host here, and prints what came up:
 * {@code mvn -q test -Dtest=StartApp}. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        CordovaWebView webView = RecordingCallback.webView(activity);
        System.out.println("MainActivity is up; its web view loaded " + webView.getUrl());
        System.out.println(webView.getPluginManager().getPlugin("CVNativePlugin") != null
                ? "CVNativePlugin is loaded" : "CVNativePlugin is NOT loaded");
    }
}
