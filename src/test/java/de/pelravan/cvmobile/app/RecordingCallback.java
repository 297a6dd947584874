package de.pelravan.cvmobile.app;

import android.view.ViewGroup;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;

/** Sees the plugin's results as Cordova's bridge would get them, from any thread. */
public class RecordingCallback extends CallbackContext {

    public final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

    public RecordingCallback(CordovaWebView webView) {
        super("test", webView);
    }

    @Override
    public void sendPluginResult(PluginResult pluginResult) {
        results.add(pluginResult);
    }

    public PluginResult next() throws InterruptedException {
        return results.poll(10, TimeUnit.SECONDS);
    }

    /** The app's web view, as the activity put it up. */
    public static CordovaWebView webView(CordovaActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((CordovaWebViewEngine.EngineView) content.getChildAt(0)).getCordovaWebView();
    }

    /** The plugin as Cordova's plugin manager loaded it. */
    public static CVNativePlugin plugin(CordovaActivity activity) {
        return (CVNativePlugin) webView(activity).getPluginManager().getPlugin("CVNativePlugin");
    }
}
