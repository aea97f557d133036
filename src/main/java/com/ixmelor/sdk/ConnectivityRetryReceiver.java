/*
 * One-shot receiver that starts the manager's init task, with the cached config, on the first
 * broadcast that finds a network.
 */
package com.ixmelor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered when initialize finds no network: the first connected broadcast starts the init that
 * initialize skipped.
 */
final class ConnectivityRetryReceiver extends BroadcastReceiver {
    private final IxmelorManager sdk;
    /**
     * Set only by a connected broadcast; every later broadcast returns early, so the init task
     * starts at most once per receiver.
     */
    private boolean started = false;

    ConnectivityRetryReceiver(IxmelorManager sdk) {
        this.sdk = sdk;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (started || !NetworkUtils.isConnected(context)) {
            return;
        }
        started = true;
        Log.debug("Initialization", "Connectivity detected, starting Ixmelor init task");
        sdk.startInitTask(new InitTask(sdk), sdk.readCachedConfig());
    }
}
