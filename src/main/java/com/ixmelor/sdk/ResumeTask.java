/*
 * Warms up TLS via the SDK's SSL accelerator, on a thread started after returning from the
 * background.
 */
package com.ixmelor.sdk;

final class ResumeTask implements Runnable {
    final ActivityLifecycleTracker owner;

    ResumeTask(ActivityLifecycleTracker owner) {
        this.owner = owner;
    }

    public final void run() {
        this.owner.sdk.sslAccelerator.warmUpTls();
    }
}
