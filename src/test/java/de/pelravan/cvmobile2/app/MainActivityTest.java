package de.pelravan.cvmobile2.app;

import static org.junit.Assert.assertEquals;

import de.pelravan.cvmobile.app.RecordingCallback;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsLaunchPageAndPluginThatSaysHello() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView webView = RecordingCallback.webView(activity);
        assertEquals("https://localhost/index.html", webView.getUrl());

        RecordingCallback callback = new RecordingCallback(webView);
        // As PluginManager.exec reaches it: the plugin it loaded, raw JSON arguments.
        RecordingCallback.plugin(activity).execute("hello", "[]", callback);
        PluginResult result = callback.next();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("Plugin says HELLO!", result.getStrMessage());
    }
}
