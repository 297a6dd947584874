/*
 * Manages the SIP phone owned by the AbtoApplication: the constructor configures and initializes
 * it unless it is already active, updateConfig adds an account for the intercom and stores the
 * intercom token and account id in private preferences, and start and stop attach or detach the
 * incoming-call listener. On an incoming call, onIncomingCall asks IntercomController for the
 * button groups and builds a dialog on the UI thread whose buttons send DTMF on that call or fire
 * HTTP requests with the inner-station credentials. The host and credentials live only in memory
 * after updateConfig, while the token and account id survive in preferences.
 */
package de.pelravan.cvmobile.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Button;
import android.widget.LinearLayout;

import org.abtollc.sdk.AbtoApplication;
import org.abtollc.sdk.AbtoPhone;
import org.abtollc.sdk.AbtoPhoneCfg;
import org.abtollc.utils.Log;
import org.abtollc.utils.codec.Codec;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SIPController {

    private final CordovaInterface cordova;

    /**
     * Passed to addAccount as the account's display name.
     */
    private static final String SIP_DISPLAY_NAME = "CUBEVISION APP 2";
    public static final String SIP_PREFS_NAME = "sip.prefs";
    public static final String KEY_INTERCOM_TOKEN = "intercom.token";
    private static final String KEY_ACCOUNT_ID = "account.id";

    private final AbtoPhone abtoPhone;
    /**
     * Private preferences file holding the intercom token and the account id returned by
     * addAccount.
     */
    private final SharedPreferences sipPreferences;

    /**
     * Set only by an updateConfig call that passes all checks; until then they are null and
     * incoming calls use a null host.
     */
    private String intercomHost;
    private String idInnerStation;
    private String passwordInnerStation;

    public SIPController(CordovaInterface cordova) {
        Log.setLogLevel(5);
        Log.setUseFile(false);
        this.cordova = cordova;
        this.sipPreferences =
                cordova.getActivity().getApplication().getSharedPreferences(
                        SIP_PREFS_NAME, Context.MODE_PRIVATE
                );
        // The cast requires the application class to extend AbtoApplication, otherwise
        // construction fails with ClassCastException.
        abtoPhone =  ((AbtoApplication) cordova.getActivity().getApplication()).getAbtoPhone();
        init();
    }

    private void init() {
        try {
            // An already active phone is left as it is, so recreating the plugin does not
            // reconfigure a running phone; any exception is only printed.
            if(abtoPhone.isActive()) return;
            AbtoPhoneCfg phoneCfg = abtoPhone.getConfig();
            phoneCfg.setLicenseUserId("{LICENSE_USER_ID}");
            phoneCfg.setLicenseKey("{LICENSE_KEY}");
            // Priority values given per codec: H264 220, H263_1998 210, PCMU 200, PCMA 100.
            phoneCfg.setCodecPriority(Codec.PCMU, (short)200);
            phoneCfg.setCodecPriority(Codec.PCMA, (short)100);
            phoneCfg.setCodecPriority(Codec.H264, (short)220);
            phoneCfg.setCodecPriority(Codec.H263_1998, (short)210);
            phoneCfg.setSipPort(0);
            phoneCfg.setSignallingTransport(AbtoPhoneCfg.SignalingTransportType.UDP);
            abtoPhone.initialize(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateConfig(JSONArray args) throws JSONException {

        // Argument order: inner-station id, password, intercom host, token, and a fallback token
        // at index 4 used when index 3 reads as the text "null".
        String idInnerStation = args.getString(0);
        String passwordInnerStation = args.getString(1);
        String intercomHost = args.getString(2);
        String intercomToken = args.getString(3);

        if(intercomToken == null || "null".equals(intercomToken)) {
            intercomToken = args.getString(4);
        }

        LOG.d("SIP", "updateSIPConfig: idInnerStation=" + idInnerStation + ", passwordInnerStation=***, intercomHost=" + intercomHost + ", intercomToken=***");

        // An empty host or token stores nothing and adds no account.
        if(intercomHost.isEmpty() || intercomToken.isEmpty()) return;

        // At most one missing permission is requested per call and the method returns without
        // applying anything, so the config only takes effect on a later call that finds every
        // permission granted; SCHEDULE_EXACT_ALARM is checked only from Android 12 on.
        if (Build.VERSION.SDK_INT >= 23) {
            if (cordova.getActivity().checkSelfPermission(Manifest.permission.USE_SIP) != PackageManager.PERMISSION_GRANTED) {
                cordova.getActivity().requestPermissions(new String[]{Manifest.permission.USE_SIP}, 0x8008);
                return;
            }
            if (cordova.getActivity().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                cordova.getActivity().requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0x8008);
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (cordova.getActivity().checkSelfPermission(Manifest.permission.SCHEDULE_EXACT_ALARM) != PackageManager.PERMISSION_GRANTED) {
                    cordova.getActivity().requestPermissions(new String[]{Manifest.permission.SCHEDULE_EXACT_ALARM}, 0x8008);
                    return;
                }
            }
        }
        this.intercomHost = intercomHost;
        this.idInnerStation = idInnerStation;
        this.passwordInnerStation = passwordInnerStation;
        setIntercomToken(intercomToken);
        // Each successful call adds an account and the newest id replaces the stored one.
        long accountID = abtoPhone.getConfig().addAccount(intercomHost, null, idInnerStation, passwordInnerStation, null, SIP_DISPLAY_NAME, 300, false);
        LOG.d("SIP", "accountId: " + accountID);
        setAccountId(accountID);
        // Reinitializing and restarting SIP makes the phone pick up the account just added.
        abtoPhone.initialize(true);
        abtoPhone.restartSip();
    }

    private void setIntercomToken(String token){
        // commit writes synchronously, so the token is stored before the account is added.
        sipPreferences.edit().putString(KEY_INTERCOM_TOKEN, token).commit();
    }

    private String getIntercomToken() {
        return sipPreferences.getString(KEY_INTERCOM_TOKEN, null);
    }

    private void setAccountId(long accountID){
        sipPreferences.edit().putLong(KEY_ACCOUNT_ID, accountID).commit();
    }

    /**
     * Returns -1 when no account id has been stored yet.
     */
    public long getAccountId(){
        return sipPreferences.getLong(KEY_ACCOUNT_ID, -1);
    }

    public void start() {
        // Called from the plugin's onStart, so incoming calls are handled only while the app is
        // started.
        abtoPhone.setIncomingCallListener(this::onIncomingCall);
    }

    public void stop() {
        // With the listener removed, incoming calls show no button dialog.
        abtoPhone.setIncomingCallListener(null);
    }

    /**
     * Fetches the intercom's groups and shows their buttons in a dialog titled with the caller.
     */
    private void onIncomingCall(int callId, String caller) {
        // The token is read from preferences at call time, so one stored by an earlier session
        // still works; if the request fails no dialog appears.
        IntercomController.getIntercomGroups(intercomHost, getIntercomToken(), groups -> {
            Activity activity = cordova.getActivity();
            // The listener runs on an OkHttp thread, so building views has to move to the UI
            // thread.
            activity.runOnUiThread(() -> {
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                try {
                    JSONArray groupArray = groups.getJSONArray("groups");
                    // Buttons are added group by group in JSON order; on a JSON error the buttons
                    // added so far stay and the dialog is still shown.
                    for (int g = 0; g < groupArray.length(); g++) {
                        JSONArray buttons = groupArray.getJSONObject(g).getJSONArray("buttons");
                        for (int b = 0; b < buttons.length(); b++) {
                            JSONObject buttonObj = buttons.getJSONObject(b);
                            Button button = new Button(activity);
                            button.setText(buttonObj.getString("name"));
                            // Each listener captures this call's id, so DTMF tones go to the call
                            // that opened the dialog.
                            button.setOnClickListener(IntercomController.generateClickListener(intercomHost, callId, abtoPhone, idInnerStation, passwordInnerStation, buttonObj));
                            layout.addView(button);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new AlertDialog.Builder(activity).setTitle(caller).setView(layout).show();
            });
        });
    }

}
