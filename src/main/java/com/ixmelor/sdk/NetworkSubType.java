/*
 * Maps a TelephonyManager network-type code to one of these constants, each keeping the code it
 * matches and a printable label; fromSubtype is the only lookup, and it falls back to UNKNOWN.
 */
package com.ixmelor.sdk;

import android.telephony.TelephonyManager;

/**
 * Cellular sub-type of the active network, from TelephonyManager.NETWORK_TYPE_*.
 */
public enum NetworkSubType {
    UNKNOWN(TelephonyManager.NETWORK_TYPE_UNKNOWN, "UNKNOWN"),
    GPRS(TelephonyManager.NETWORK_TYPE_GPRS, "GPRS"),
    EDGE(TelephonyManager.NETWORK_TYPE_EDGE, "EDGE"),
    UMTS(TelephonyManager.NETWORK_TYPE_UMTS, "UMTS"),
    CDMA(TelephonyManager.NETWORK_TYPE_CDMA, "CDMA"),
    EVDO_0(TelephonyManager.NETWORK_TYPE_EVDO_0, "EVDO_0"),
    EVDO_A(TelephonyManager.NETWORK_TYPE_EVDO_A, "EVDO_A"),
    /**
     * The label "1xRTT" is the only one that differs from its constant's name, because a Java
     * identifier cannot start with a digit.
     */
    RTT_1X(TelephonyManager.NETWORK_TYPE_1xRTT, "1xRTT"),
    HSDPA(TelephonyManager.NETWORK_TYPE_HSDPA, "HSDPA"),
    HSUPA(TelephonyManager.NETWORK_TYPE_HSUPA, "HSUPA"),
    HSPA(TelephonyManager.NETWORK_TYPE_HSPA, "HSPA"),
    IDEN(TelephonyManager.NETWORK_TYPE_IDEN, "IDEN"),
    EVDO_B(TelephonyManager.NETWORK_TYPE_EVDO_B, "EVDO_B"),
    LTE(TelephonyManager.NETWORK_TYPE_LTE, "LTE"),
    EHRPD(TelephonyManager.NETWORK_TYPE_EHRPD, "EHRPD"),
    HSPAP(TelephonyManager.NETWORK_TYPE_HSPAP, "HSPAP");

    private final int subtype;
    public final String label;

    NetworkSubType(int subtype, String label) {
        this.subtype = subtype;
        this.label = label;
    }

    /**
     * Scans the constants in declaration order and returns the first whose code equals subtype, so
     * NETWORK_TYPE_LTE gives LTE, while any code not listed here gives UNKNOWN rather than null.
     */
    public static NetworkSubType fromSubtype(int subtype) {
        for (NetworkSubType networkSubType : values()) {
            if (networkSubType.subtype == subtype) {
                return networkSubType;
            }
        }
        return UNKNOWN;
    }
}
