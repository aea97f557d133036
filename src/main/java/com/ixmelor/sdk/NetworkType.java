/*
 * Maps a ConnectivityManager type code to MOBILE, WIFI or UNKNOWN, keeping each code and a
 * lower-case label; fromType never returns null.
 */
package com.ixmelor.sdk;

import android.net.ConnectivityManager;

/**
 * Active network type; code is the ConnectivityManager constant.
 */
public enum NetworkType {
    MOBILE(ConnectivityManager.TYPE_MOBILE, "mobile"),
    WIFI(ConnectivityManager.TYPE_WIFI, "wifi"),
    UNKNOWN(-1, "unknown");

    public final int code;
    public final String label;

    NetworkType(int code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * Linear scan over the constants: every code other than the two listed ends at UNKNOWN, and so
     * does -1 itself.
     */
    public static NetworkType fromType(int type) {
        for (NetworkType networkType : values()) {
            if (networkType.code == type) {
                return networkType;
            }
        }
        return UNKNOWN;
    }
}
