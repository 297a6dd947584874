/*
 * Static helpers for the intercom's HTTP interface and the buttons shown during an incoming call.
 * getIntercomGroups fetches the group list with an access token header and passes the parsed JSON
 * to a listener; generateClickListener turns one button description into a click handler that
 * either sends DTMF tones on the call or fires an HTTP request through executeUrl. Every request
 * goes through the one shared OkHttpClient and runs asynchronously via enqueue, so results arrive
 * on OkHttp's threads, not the UI thread.
 */
package de.pelravan.cvmobile.app;

import android.os.RemoteException;
import android.view.View;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

import org.abtollc.sdk.AbtoPhone;
import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

class IntercomController {

    /**
     * One client for all calls, so requests share OkHttp's connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    interface JsonObjectListener {
        void onJsonObject(JSONObject jsonObject);
    }

    public static void getIntercomGroups(String intercomHost, String intercomToken, final JsonObjectListener listener) {
        Request request = new Request.Builder()
                .url(HttpUrl.get("http://host/intercom/rest/intercom/groups").newBuilder()
                        .host(intercomHost).build())
                .get()
                .addHeader("X-BT-instant-access", intercomToken)
                .build();
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Runs on an OkHttp thread; the HTTP status is not checked, and any exception from
                // reading, parsing or the listener is only printed, in which case the listener
                // gets nothing.
                try {
                    if(response.body() != null) {
                        String body = response.body().string();
                        listener.onJsonObject(new JSONObject(body));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        client.newCall(request).enqueue(callback);
    }

    public static void executeUrl(String method, String url, String username, String password) {
        // Uppercasing makes "put" and "PUT" equal; methods OkHttp requires a body for, such as
        // POST or PUT, get an empty one, while GET gets null as OkHttp demands.
        String httpMethod = method.toUpperCase();
        Request request = new Request.Builder()
                .url(url)
                .method(httpMethod, HttpMethod.requiresRequestBody(httpMethod) ? RequestBody.create(new byte[0]) : null)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closing releases the connection; the response body is discarded.
                response.close();
            }
        });
    }

    /**
     * Throws JSONException when "method", or the "tone" or "url" that the chosen branch needs, is
     * missing.
     */
    public static View.OnClickListener generateClickListener(String intercomHost, int callID, AbtoPhone abtoPhone, String username, String password, JSONObject buttonObj) throws JSONException {

        LOG.d("buttons", buttonObj.toString());

        String method = buttonObj.getString("method");

        if("DTMF".equalsIgnoreCase(method)) {

            String tone = buttonObj.getString("tone");
            // Each character is sent as its own tone in order, e.g. "12#" sends 1, 2 and #; a
            // RemoteException skips the remaining tones.
            return v -> {
                try {
                    for(char t : tone.toCharArray())
                        abtoPhone.sendTone(callID, t);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            };

        } else {

            String httpUrl = buttonObj.getString("url")
                    .replace("{host}", intercomHost)
                    .replace("{user}", username)
                    .replace("{password}", password);
            LOG.d("buttons", httpUrl);
            return v -> IntercomController.executeUrl(method, httpUrl, username, password);
        }
    }
}
