package de.pelravan.cvmobile2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import de.pelravan.cvmobile.app.RecordingCallback;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsLaunchPageAndPluginThatSaysHello() throws Exception {
        // setup() runs create, start and resume, so the page and the plugins are already loaded.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView webView = RecordingCallback.webView(activity);
        assertEquals("https://localhost/index.html", webView.getUrl());

        RecordingCallback callback = new RecordingCallback(webView);
        // As PluginManager.exec reaches it: the plugin it loaded, raw JSON arguments.
        RecordingCallback.plugin(activity).execute("hello", "[]", callback);
        PluginResult result = callback.next();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // The greeting comes back as the result's string message.
        assertEquals("Plugin says HELLO!", result.getStrMessage());
    }

    @Test
    public void storedFullscreenHidesTheBarsAndKeepsThemHidden() throws Exception {
        // These three flags together mean the bars are hidden. Every check masks with them, so
        // other flags don't matter.
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric clears preferences between tests, so no fullscreen value is stored yet.
        assertEquals(0, first.getWindow().getDecorView().getSystemUiVisibility() & hidden);
        RecordingCallback callback = new RecordingCallback(RecordingCallback.webView(first));
        RecordingCallback.plugin(first).execute("SET_FULLSCREEN", "[true]", callback);
        // Only the stored preference is checked for the first activity, not its bars.
        assertTrue(first.getSharedPreferences("CVMobileApp", Context.MODE_PRIVATE).getBoolean("fullscreen_mode", false));

        // The new activity reads the stored value during setup and hides the bars.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View decor = controller.get().getWindow().getDecorView();
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        decor.setSystemUiVisibility(0);
        // After the flags are cleared, a pause and a resume must set them again.
        controller.pause().resume();
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        decor.setSystemUiVisibility(0);
        // A visibility change to 0 must make the activity hide the bars again right away.
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);

        RecordingCallback.plugin(controller.get()).execute("SET_FULLSCREEN", "[false]", callback);
        MainActivity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After false is stored, the next activity keeps its bars shown.
        assertEquals(0, shown.getWindow().getDecorView().getSystemUiVisibility() & hidden);
    }
}
