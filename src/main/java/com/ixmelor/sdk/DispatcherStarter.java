package com.ixmelor.sdk;

/**
 * Runs on its own thread. It reports a pop change when the config's pop differs case-insensitively
 * from the given pop, then starts the listener; any exception is dropped.
 */
final class DispatcherStarter implements Runnable {
    final IxmelorManager sdk;
    final SdkConfig config;
    final String pop;

    DispatcherStarter(IxmelorManager sdkManager, SdkConfig config, String pop) {
        this.sdk = sdkManager;
        this.config = config;
        this.pop = pop;
    }

    @Override
    public final void run() {
        try {
            MetricsBatcher dispatcher = this.sdk.cProxy.getListener();
            String actualPop = this.config.actualPop;
            if (actualPop != null && !actualPop.equalsIgnoreCase(this.pop)) {
                dispatcher.setPopChange(this.pop, actualPop);
            }

            sdk.cProxy.getListener().start();
        } catch (Exception ex) {
            // dispatcher could not be started
        }
    }
}
