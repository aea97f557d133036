package com.ixmelor.sdk;

/**
 * Runs on its own thread. It reports a pop change when the config's pop differs case-insensitively
 * from the target, then starts the listener; any exception is dropped.
 */
final class DispatcherStarter implements Runnable {
    final IxmelorManager sdk;
    final SdkConfig config;
    final String targetHost;

    DispatcherStarter(IxmelorManager sdkManager, SdkConfig cachedConfig, String targetHost) {
        this.sdk = sdkManager;
        this.config = cachedConfig;
        this.targetHost = targetHost;
    }

    @Override
    public final void run() {
        try {
            MetricsBatcher dispatcher = this.sdk.cProxy.getListener();
            String actualPop = this.config.actualPop;
            if (actualPop != null && !actualPop.equalsIgnoreCase(this.targetHost)) {
                dispatcher.setPopChange(this.targetHost, actualPop);
            }

            sdk.cProxy.getListener().start();
        } catch (Exception ex) {
            // dispatcher could not be started
        }
    }
}
