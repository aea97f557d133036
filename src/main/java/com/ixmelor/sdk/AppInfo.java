/*
 * Holds device facts: the Android ID cached by init, and the model and API level read from Build
 * on each call.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Device facts sent with the init request and the metrics.
 */
public final class AppInfo {
    /**
     * Empty until init runs; never null.
     */
    private static String deviceId = "";

    private AppInfo() {
    }

    public static void init(Context context) {
        // ANDROID_ID may be null, which is stored as an empty string, so callers need no null
        // check.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceId = id != null ? id : "";
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static int getOsVersion() {
        return Build.VERSION.SDK_INT;
    }
}
