/*
 * Handles connectivity broadcasts with collaborators handed to the constructor and keeps no state
 * of its own.
 */
package com.ixmelor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixmelor.cproxy.CProxyJNI;

/**
 * On a Wi-Fi or connectivity change: refreshes the network snapshot, then resumes the session when
 * connected, or stops routing through the local proxy when not.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    private final NetworkMonitor configFetcher;
    private final SessionTracker sessionTracker;
    private final IxmelorProxySelector proxySelector;
    private final LocalProxyServer localProxy;

    public ConnectivityReceiver(CProxyJNI cProxy, NetworkMonitor configFetcher, SessionTracker sessionTracker,
                                IxmelorProxySelector proxySelector, LocalProxyServer localProxy) {
        this.configFetcher = configFetcher;
        this.sessionTracker = sessionTracker;
        this.proxySelector = proxySelector;
        this.localProxy = localProxy;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A failed refresh is only logged, so the connected check below still runs on every
            // broadcast.
            configFetcher.refresh();
        } catch (Exception e) {
            Log.warn("ConnectivityReceiver", "Network state unavailable", e);
        }
        if (NetworkUtils.isConnected(context)) {
            sessionTracker.resume();
        } else {
            // Routing through the selector is switched off before the session and the proxy are
            // paused. A later connected broadcast only resumes the session, and this class never
            // sets enabled back to true.
            proxySelector.enabled = false;
            sessionTracker.pause();
            localProxy.pause();
        }
    }
}
