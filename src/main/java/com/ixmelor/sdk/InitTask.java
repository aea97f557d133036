/*
 * Runs one initialization pass. It takes the config preset on the task, or fetches a fresh one
 * through configFetcher, then stores and caches it on the manager. It then starts the native
 * proxy, the metrics dispatcher, the proxy selector, session tracking, receivers and SSL
 * acceleration, in that order. Any step can end the pass early, and unless the pass reaches the
 * end, the finally block shuts the manager down and runs the pending callback.
 */
package com.ixmelor.sdk;

import java.util.concurrent.Future;

public final class InitTask implements Runnable {

    final IxmelorManager sdk;
    /**
     * When set before run (a cached config), the fetch is skipped; otherwise it holds the fetch
     * result.
     */
    SdkConfig config;
    /**
     * The pop of a cached config that ran first; startDispatcher uses it to report a pop change.
     */
    String pop;
    /**
     * Optional sampled stats task, often null; tTime starts as the negative creation time and
     * cpTime brackets the native proxy start.
     */
    InitializationStatsTask timedTask;

    protected InitTask(IxmelorManager sdkManager) {
        sdk = sdkManager;
    }

    @Override
    public final void run() {
        // cleanup runs unless the init steps all succeeded
        boolean completed = false;
        Log.debug("Initialization", "Running IxmelorInitTask");

        try {
            if (config == null) {
                sdk.configFetcher.refresh();

                // Blocks on the future; any failure while waiting or casting counts as no config.
                Future result = sdk.configFetcher.submitRequest(timedTask, sdk.initParams);
                try {
                    config = (SdkConfig) result.get();
                } catch (Exception e) {
                    config = null;
                }
                // Without an enabled config the cache file is removed so a stale copy is not
                // reused, and finally shuts the manager down.
                if (config == null || !config.proxyEnabled) {
                    Log.debug("Initialization", "Please check that Ixmelor is enabled for v" + sdk.appVersion + " in the portal.");
                    sdk.context.deleteFile("com.ixmelor.CachedConfigFile");
                    return; // bail, no config or disabled
                }

            } else {
                // A preset config gets a current epochTime in seconds; it is already marked
                // cacheWritten, so it is not rewritten.
                config.epochTime = Clock.now() / 1000;
            }
            sdk.config = config;
            sdk.configFetcher.clientIp = config.clientIp;

            sdk.saveHibernateState(config);
            sdk.updateCachedConfig(config);

            // A shutdown during the fetch ends the pass here; completed stays false, so finally
            // still runs.
            if (sdk.shutdown) {
                return;
            }

            if (!sdk.initialized) {
                sdk.markAuthenticated();
            }

            if (!IxmelorManager.isProxyEnabled(config)) {
                return;
            }
            if (timedTask != null) {
                // Negative start time plus the end time gives elapsed ms, e.g. -1000 + 1250 = 250.
                timedTask.cpTime = Clock.now() * -1;
            }
            if (!sdk.startCProxy(config)) {
                return;
            }
            if (timedTask != null) {
                timedTask.cpTime += Clock.now();
            }
            sdk.startDispatcher(config, pop);
            boolean proxyEnabled = sdk.configureProxy(config);
            if (!proxyEnabled) {
                return;
            }
            if (!sdk.initialized) {
                ReadyNotifier.notifyReady(sdk);
            }
            sdk.createSessionTracker(config);
            sdk.registerReceivers();
            sdk.configureSslAcceleration(config);

            completed = true;
            if (timedTask != null) {
                // A non-negative tTime is not a start mark, so -1 replaces it rather than giving a
                // bogus elapsed time.
                if (timedTask.tTime >= 0) {
                    timedTask.tTime = -1;
                }
                else {
                    timedTask.tTime += Clock.now(); // tTime was populated with negative system time when task created, now make it a positive elapsed time
                }
                timedTask.run();
            }

            sdk.completeInitialization();
        } catch (Throwable ex) {
            // initialization failed
        } finally {
            if (!completed) {
                sdk.shutdown();
                sdk.runPendingCallback(); // to put client in valid state
            }
        }
    }
}
