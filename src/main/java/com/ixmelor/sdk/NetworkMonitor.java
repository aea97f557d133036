/*
 * Tracks the device's current connection. refresh() reads the active network's type and subtype,
 * classes it as fast or slow, and reads the carrier name into public fields that MetricsBatcher
 * uses to stamp metrics. submitRequest() copies those same fields, with app and device identity,
 * into a SessionInitTask. It runs the task on a lazily created single-thread executor, so session
 * requests run one at a time in submit order.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class NetworkMonitor {
    private static final String TAG = NetworkMonitor.class.getSimpleName();
    private Context context;
    private String clientKey;
    private String appVersion;
    private String packageName;
    /**
     * Starts as an empty string rather than null; no method in this class assigns it.
     */
    public String clientIp = "";
    public NetworkType networkType;
    public NetworkSubType networkSubtype;
    public String operatorName;
    public boolean fastNetwork;

    private ExecutorService executor;

    public NetworkMonitor(Context context, String clientKey, String appVersion, String packageName) {
        this.context = context;
        this.clientKey = clientKey;
        this.appVersion = appVersion;
        this.packageName = packageName;
    }

    /**
     * Also stores the name into operatorName as a side effect. Any Throwable, such as a null
     * manager when there is no telephony service, yields an empty string instead of propagating.
     */
    private String carrierName(Context ctx) {
        try {
            TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            this.operatorName = manager.getNetworkOperatorName();
            return this.operatorName;
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Reads the network fields as they are at submit time, so calling refresh first keeps them
     * current; before any refresh, networkType and networkSubtype are still null. The returned
     * Future lets callers wait for or cancel the session request.
     */
    public synchronized final Future submitRequest(InitializationStatsTask task, JSONObject jsonPayload) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        SessionInitTask runner = new SessionInitTask(jsonPayload,
                task,
                clientKey,
                appVersion,
                packageName,
                HttpUtils.getOsName(),
                AppInfo.getDeviceId(),
                AppInfo.getModel(),
                AppInfo.getOsVersion(),
                networkType,
                networkSubtype,
                operatorName,
                fastNetwork,
                clientIp);
        return executor.submit(runner);
    }

    /**
     * fastNetwork is true for Wi-Fi and for the EVDO, HSPA-family, UMTS, eHRPD and LTE subtypes.
     * It is false for GPRS, EDGE, CDMA, 1xRTT, iDEN, unknown subtypes, other network types, or no
     * connection.
     */
    public final void refresh() {
        // Example: a connected mobile network with subtype LTE ends with fastNetwork true, while
        // the same subtype when disconnected leaves it false but still sets networkSubtype from
        // that subtype.
        boolean isFast = false;

        // Type and subtype are set even when the network is not connected; with no active network
        // at all they are unknown.
        NetworkInfo info = NetworkUtils.getActiveNetworkInfo(context);
        networkType = info != null ? NetworkType.fromType(info.getType()) : NetworkType.UNKNOWN;
        networkSubtype = info != null ? NetworkSubType.fromSubtype(info.getSubtype()) : NetworkSubType.UNKNOWN;

        if (info != null && info.isConnected()) {
            int type = info.getType();
            int subtype = info.getSubtype();

            switch (type) {
                case ConnectivityManager.TYPE_WIFI:
                    isFast = true;
                    break;

                // Mobile subtypes are classed one by one; the outer switch has no default, so
                // other connection types leave isFast at its initial false.
                case ConnectivityManager.TYPE_MOBILE:
                    switch (subtype) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            isFast = false;

                            break;

                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            isFast = false;

                            break;

                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            isFast = false;

                            break;

                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            isFast = true;

                            break;

                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            isFast = true;

                            break;

                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            isFast = false;

                            break;

                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                            isFast = true;

                            break;

                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            isFast = true;

                            break;

                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            isFast = true;

                            break;

                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            isFast = true;

                            break;

                        // Unknown
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            isFast = false;

                            break;
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            isFast = true;

                            break;

                        case TelephonyManager.NETWORK_TYPE_EVDO_B:

                            isFast = true;
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPAP:

                            isFast = true;
                            break;
                        case TelephonyManager.NETWORK_TYPE_IDEN:

                            isFast = false;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:

                            isFast = true;
                            break;

                        // Any subtype not listed, such as NR from newer API levels, lands here and
                        // counts as slow.
                        default:

                            isFast = false;

                    }
                    break;
            }
        }

        // Written once after the switch finishes, so the field never holds a partial result from
        // inside the switch.
        fastNetwork = isFast;

        // carrierName already writes operatorName. Assigning its return value here also makes a
        // failed lookup an empty string instead of keeping the old name.
        operatorName = carrierName(context);
    }
}
