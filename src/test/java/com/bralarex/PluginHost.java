package com.bralarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does Cordova's part for the plugin, as its PluginManager does: an Activity, a
 * CordovaInterfaceImpl, privateInitialize, then execute with a CallbackContext whose results
 * reach the web view (kept here) as they would reach JavaScript.
 */
public class PluginHost {

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    public final PrinterPlugin plugin = new PrinterPlugin();
    public final List<PluginResult> results = new ArrayList<>();

    private final CordovaWebView webView = new CordovaWebViewImpl(null) {
        @Override
        public void sendPluginResult(PluginResult result, String callbackId) {
            results.add(result);
        }
    };

    public PluginHost() {
        plugin.privateInitialize("PrinterPlugin", cordova, webView, new CordovaPreferences());
    }

    /** cordova.exec(success, error, "PrinterPlugin", action, args) */
    public boolean execute(String action, Object... args) throws JSONException {
        boolean handled = plugin.execute(action, new JSONArray(Arrays.asList(args)),
                new CallbackContext(action + results.size(), webView));
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** the user allows every permission of the plugin's last request */
    public void grantPermissions() throws JSONException {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }

    /** a result as JavaScript gets it: its status and its message */
    public static String text(PluginResult result) {
        return PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage();
    }

    public String last() {
        return text(results.get(results.size() - 1));
    }
}
