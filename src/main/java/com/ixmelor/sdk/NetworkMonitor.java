package com.ixmelor.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Snapshot of the current network: type, subtype, carrier and a speed flag. MetricsBatcher reads
 * the public fields without locking, and refresh() updates them.
 */
public class NetworkMonitor {
    private static final String TAG = NetworkMonitor.class.getSimpleName();
    private Context context;
    private String clientKey;
    private String appId;
    private String deviceId;
    /**
     * Sent as clientip with metrics and uploads. It starts empty.
     */
    public String clientTag = "";
    public NetworkType networkType;
    public NetworkSubType networkSubtype;
    public String operatorName;
    public boolean connected;

    private ExecutorService executor;

    public NetworkMonitor(Context context, String clientKey, String appId, String deviceId) {
        this.context = context;
        this.clientKey = clientKey;
        this.appId = appId;
        this.deviceId = deviceId;
    }

    /**
     * On any failure it returns "", and refresh() then stores "" in operatorName.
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
     * One lazily created single-thread executor, so init requests run one at a time in submission
     * order. It sends the current snapshot fields, so call refresh() first for fresh values.
     */
    public synchronized final Future submitRequest(InitializationStatsTask task, JSONObject jsonPayload) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        SessionInitTask runner = new SessionInitTask(jsonPayload,
                task,
                clientKey,
                appId,
                deviceId,
                HttpUtils.getOsName(),
                AppInfo.getDeviceId(),
                AppInfo.getModel(),
                AppInfo.getOsVersion(),
                networkType,
                networkSubtype,
                operatorName,
                connected,
                clientTag);
        return executor.submit(runner);
    }

    /**
     * connected means "on a fast network" and not merely connected. It is true for Wi-Fi and for
     * the EVDO, HSPA-family, UMTS, eHRPD and LTE subtypes. It is false for GPRS, EDGE, CDMA,
     * 1xRTT, iDEN, unknown subtypes, other network types, or no connection.
     */
    public final void refresh() {
        boolean isFast = false;

        // Type and subtype are set even when the network is not connected; with no active network
        // at all they are unknown.
        NetworkInfo info = NetworkUtils.getActiveNetworkInfo(context);
        networkType = info != null ? NetworkType.fromType(info.getType()) : NetworkType.UNKNOWN;
        networkSubtype = info != null ? NetworkSubType.fromSubtype(info.getSubtype()) : NetworkSubType.UNKNOWN;

        if (info != null && info.isConnected()) {
            // These locals shadow the fields and hold the raw platform constants, not the enum
            // values.
            int networkType = info.getType();
            int networkSubType = info.getSubtype();

            switch (networkType) {
                case ConnectivityManager.TYPE_WIFI:
                    isFast = true;
                    break;

                case ConnectivityManager.TYPE_MOBILE:
                    switch (networkSubType) {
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

                        // Any mobile subtype not listed here counts as not fast.
                        default:

                            isFast = false;

                    }
                    break;
            }
        }

        // Network types other than Wi-Fi and mobile leave this false.
        connected = isFast;

        operatorName = carrierName(context);
    }
}
