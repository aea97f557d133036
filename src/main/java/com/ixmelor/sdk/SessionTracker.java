/*
 * Runs a daemon Timer that checks the LocalProxyServer and asks CProxyJNI to start the proxy when
 * the local proxy is running but unavailable. The constructor starts the checks. pause and
 * stopHealthCheck cancel the timer, and resume restarts both the proxy and the timer. stop makes
 * every later resume a no-op. Timer changes go through synchronized methods, so at most one timer
 * is live.
 */
package com.ixmelor.sdk;

import com.ixmelor.cproxy.CProxyJNI;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Health checks of the local proxy every healthCheckFrequency ms: a running local proxy that no
 * longer accepts connections gets the native proxy restarted.
 */
public class SessionTracker {
    private final int healthCheckFrequency;
    private final CProxyJNI cProxy;
    private final LocalProxyServer localProxy;
    private Timer timer;
    /**
     * Set only by stop and never cleared; pause leaves it false, so resume still works after a
     * pause.
     */
    private boolean stopped = false;

    public SessionTracker(int healthCheckFrequency, CProxyJNI cProxy, IxmelorProxySelector proxySelector, LocalProxyServer localProxy) {
        this.healthCheckFrequency = healthCheckFrequency;
        this.cProxy = cProxy;
        this.localProxy = localProxy;
        startHealthCheck();
    }

    private synchronized void startHealthCheck() {
        // A cancelled Timer cannot be scheduled again, so any earlier timer is cancelled and a new
        // one is made each time; the daemon flag keeps the timer from holding the process open.
        stopHealthCheck();
        timer = new Timer("NMSessionHealthCheck", true);
        // Fixed-delay schedule: with 5000, the first check runs 5 s after start and then every 5
        // s. Timer rejects a period of zero or less with IllegalArgumentException, so
        // healthCheckFrequency must be positive.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (localProxy.isRunning() && !localProxy.isAvailable()) {
                    Log.warn("SessionTracker", "Local proxy unavailable, restarting it");
                    cProxy.startProxy();
                }
            }
        }, healthCheckFrequency, healthCheckFrequency);
    }

    public synchronized void stopHealthCheck() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Stops the checks while the app is in the background or offline.
     */
    public void pause() {
        stopHealthCheck();
    }

    /**
     * Restarts the native proxy and the checks, unless the tracker was stopped for good.
     */
    public synchronized void resume() {
        if (!stopped) {
            cProxy.startProxy();
            startHealthCheck();
        }
    }

    public synchronized void stop() {
        stopped = true;
        stopHealthCheck();
    }
}
