/*
 * Bridges Cordova JavaScript calls to the Ixmelor API. execute matches the action name against
 * three constants and hands the JSON arguments to one of three helpers: one initializes the SDK,
 * one initializes it with a callback that reports state back to JavaScript, and one sets the log
 * level. Each helper returns true once it has made its call. execute returns false for an unknown
 * action or when a helper throws.
 */
package com.ixmelor.cordova;

import android.content.Context;

import com.ixmelor.api.Ixmelor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ixmelor native bridge plugin.
 *
 * Extension of CordovaPlugin that executes the required native API calls for Android
 *
 */
public class IxmelorPlugin extends CordovaPlugin {

    public static final String ACTION_INIT = "ixmelorInitialize";
    /**
     * Callback-forward version of initialize. The callback receives the initialized and
     * accelerated state once initialization completes.
     */
    public static final String ACTION_INIT_FOR_CONFIG_AND_CALLBACK = "ixmelorInitializeWithCallback";
    /**
     * Set the log level.
     */
    public static final String ACTION_SET_LOG_LEVEL = "ixmelorSetLogLevel";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stays false for an unknown action, which tells Cordova the action was not handled.
        boolean result = false;
        try {
            if (ACTION_INIT.equals(action)) {
                result = executeInit(action, args, callbackContext);
            } else if (ACTION_INIT_FOR_CONFIG_AND_CALLBACK.equals(action)) {
                result = executeInitForConfigAndCallback(action, args, callbackContext);
            } else if (ACTION_SET_LOG_LEVEL.equals(action)) {
                result = executeSetLogLevel(action, args, callbackContext);
            }
        } catch (ThreadDeath td) {
            // ThreadDeath is rethrown so a thread being stopped still stops. Every other Throwable
            // is dropped, including a JSONException from malformed arguments or an
            // IllegalArgumentException from Ixmelor.initialize, and result keeps false.
            throw td;
        } catch (Throwable t) {
        }
        return result;
    }

    private boolean executeInit(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Expects the first argument to be an object whose "android" key holds the client key. A
        // missing object or key throws JSONException.
        JSONObject jsonApp = args.getJSONObject(0);

        String appToken = jsonApp.getString("android");
        Context context = cordova.getActivity().getApplicationContext();
        // With no options, Ixmelor.initialize rejects a null key or one that is not exactly 16
        // characters long.
        Ixmelor.initialize(context, appToken);
        return true;
    }

    private boolean executeInitForConfigAndCallback(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject jsonApp = args.getJSONObject(0);
        String appToken = jsonApp.getString("android");
        Context context = cordova.getActivity().getApplicationContext();
        Ixmelor.initialize(context, appToken, new Runnable() {
            @Override
            public void run() {
                // Booleans are sent as 1 or 0, so JavaScript receives for example
                // {"initialized":1,"accelerated":0}.
                int isInitialized = (Ixmelor.isInitialized()) ? 1 : 0;
                int isAccelerated = (Ixmelor.isAccelerated()) ? 1 : 0;
                try {
                    JSONObject result = new JSONObject();
                    result.put("initialized", isInitialized);
                    result.put("accelerated", isAccelerated);
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                    // Keeping the callback leaves the JavaScript callback registered after this
                    // result, so later results on the same context can still reach it.
                    pluginResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(pluginResult);
                } catch (JSONException e) {
                    // Ignored
                }
            }
        });
        return true;
    }

    private boolean executeSetLogLevel(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The first argument goes to Ixmelor.setLogLevel without being checked against the LOG_
        // constants. A non-integer argument throws JSONException and execute returns false.
        int logLevel = args.getInt(0);
        Ixmelor.setLogLevel(logLevel);
        return true;
    }
}
