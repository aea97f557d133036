/*
 * Periodic flush loop for MetricsBatcher: each run sends pending metrics, then reposts itself on
 * the batcher's handler after flushIntervalMs; a thrown exception skips the repost.
 */
package com.ixmelor.sdk;

final class FlushTask implements Runnable {
    final MetricsBatcher owner;

    FlushTask(MetricsBatcher owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            this.owner.flush();
            this.owner.handler.postDelayed(this.owner.flushTask, this.owner.flushIntervalMs);
        } catch (Exception ex) {
            Log.error(MetricsBatcher.TAG, "Failed to send metrics", ex);
        }
    }
}
