/*
 * Singleton that drives the SDK lifecycle. initialize validates the call and records the context,
 * key and params. It then does nothing more inside a hibernate window, waits for connectivity, or
 * starts InitTask passes. Each pass calls the package-private steps here in order, and the
 * initialized flag turns a repeat pass into an update of existing components instead of creating
 * them again. Those steps read shared mutable state (config, cProxy, proxySelector, localProxy and
 * the flags) from several threads. shutdown and runPendingCallback are synchronized.
 */
package com.ixmelor.sdk;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.cproxy.CProxyJNI;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class IxmelorManager {
    public static final String TAG = IxmelorManager.class.getSimpleName();

    public LocalProxyServer localProxy;
    public CProxyJNI cProxy = new CProxyJNI();
    public IxmelorProxySelector proxySelector;
    ActivityLifecycleTracker lifecycleCallbacks;
    public Context context;
    public String clientKey;
    /**
     * Base64 SHA-1 of clientKey set by computeClientKeyDigest; empty until then.
     */
    public String clientKeyDigest = "";
    public NetworkMonitor configFetcher;
    ConnectivityReceiver wifiReceiver;
    public MetricsBatcher dispatcher;
    public SessionTracker sessionTracker;
    public SslAccelerator sslAccelerator = null;
    /**
     * Started on its own thread and cleared by runPendingCallback, whether the pass completes or
     * fails.
     */
    public Runnable pendingCallback;
    /**
     * Set early in a pass; initialize refuses new calls while it is true, and shutdown clears it.
     */
    public boolean authenticated = false;
    /**
     * Set by completeInitialization; once true, later passes skip creating the selector, tracker
     * and receivers.
     */
    public boolean initialized = false;
    /**
     * Set by shutdown and never reset in this class, so a later pass that reaches InitTask's check
     * stops.
     */
    boolean shutdown = false;
    public SdkConfig config;
    public JSONObject initParams;
    String appVersion;
    String packageName;

    private static IxmelorManager instance = new IxmelorManager();

    /**
     * SharedPreferences file with the hibernate start and duration, written by saveHibernateState
     * and read by initialize.
     */
    private final String hibernateFileName = "com.ixmelor.NMHibernateFile";
    private final String hibernateStartTimeKey = "NMHibernateStartTime";
    private final String hibernateDurationKey = "NMHibernateDuration";
    /**
     * Private file holding a serialized SdkConfig that is reused on the next start while still
     * fresh.
     */
    private final String cachedConfigFileName = "com.ixmelor.CachedConfigFile";
    /**
     * Created only when initialize finds no connection; shutdown unregisters it.
     */
    private ConnectivityRetryReceiver retryReceiver;

    public IxmelorManager() {
    }

    public static IxmelorManager getInstance() {
        return instance;
    }

    /**
     * Creates the metrics batcher on first use and hands it to cProxy as its listener.
     */
    void startDispatcher(SdkConfig cfg, String pop) {
        //start Proxy Metric listener
        if (cProxy.getListener() == null) {
            dispatcher = new MetricsBatcher(cfg.metricFrequency, cfg.metricBatchSize, clientKey, appVersion, configFetcher, cProxy);
            cProxy.setListener(dispatcher);
            // It starts at once only with no pop and a config not yet written to the cache file; a
            // cached pass leaves it unstarted for the next pass.
            if (pop == null && !cfg.cacheWritten) {
                dispatcher.start();
            }
        } else {
            // A pop is set only after a cached pass ran, so DispatcherStarter compares it with the
            // fresh config's actualPop on its own thread before starting.
            if (pop != null) {
                DispatcherStarter dispatcherStarter = new DispatcherStarter(this, cfg, pop);
                Thread t = new Thread(dispatcherStarter);
                t.start();
            } else {
                dispatcher.start();
            }
        }
    }

    static boolean isProxyEnabled(SdkConfig cfg) {
        if (!cfg.proxyEnabled) {
            Log.debug("Initialization", "Ixmelor is not enabled. Check your portal configurations if this is in error.");
        }
        return cfg.proxyEnabled;
    }

    /**
     * Stores now and hibernateFrequency when hibernateMode is on, or -1 for both; initialize
     * treats a start of -1 as not hibernating. apply() writes asynchronously.
     */
    void saveHibernateState(SdkConfig cfg) {
        SharedPreferences sp = context.getSharedPreferences(hibernateFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(hibernateStartTimeKey, cfg.hibernateMode ? Clock.now() : -1);
        editor.putLong(hibernateDurationKey, cfg.hibernateMode ? cfg.hibernateFrequency : -1);
        editor.apply();
    }

    final boolean configureProxy(SdkConfig cfg) {
        try {
            if (initialized) return true;
            ProxySelectorTask task = new ProxySelectorTask(configFetcher, CProxyJNI.getProxyPort(), cfg.listMode, cfg.hostList, cfg.blacklistMobile, cfg.blacklistWifi);
            proxySelector = task.createSelector();
            localProxy = new LocalProxyServer(context, cProxy, "127.0.0.1");
            cProxy.proxySelector = proxySelector;
            cProxy.localProxy = localProxy;
            if (proxySelector.hasProxy() && localProxy.isAvailable()) {
                proxySelector.enabled = true;
                return true;
            }
        } catch (Throwable ex) {
            // proxy could not be configured
        }
        return false;
    }

    void updateCachedConfig(SdkConfig cfg) {
        // Only a loaded config that is not yet written gets cached; a negative
        // cachingResponseMillis (caching off) deletes the file instead.
        if (cfg != null && cfg.loaded && !cfg.cacheWritten) {
            if (cfg.cachingResponseMillis < 0) {
                context.deleteFile(cachedConfigFileName);
            } else {
                try (FileOutputStream fos = context.openFileOutput(cachedConfigFileName, Context.MODE_PRIVATE);
                     ObjectOutputStream oos = new ObjectOutputStream(fos)) { // write cache file
                    // Set before writing so the stored copy carries true; a copy read back is then
                    // never rewritten, and startDispatcher treats it as cached.
                    cfg.cacheWritten = true;
                    oos.writeObject(cfg);
                } catch (IOException e) {
                    // cache stays unchanged
                }
            }
        }
    }

    /**
     * Synchronized so a callback starts at most once even if the completion and failure paths
     * overlap; the new thread keeps the caller from blocking on it.
     */
    final synchronized void runPendingCallback() {
        if (pendingCallback != null) {
            Thread t = new Thread(pendingCallback);
            t.start();
            pendingCallback = null;
        }
    }

    /**
     * Pushes the config into the native proxy and reports readiness. An unloaded or disabled
     * config gives false, and so does an empty server list on the first pass. Otherwise it updates
     * servers and TLS proxies, sets up native code once, applies the acceleration lock and then
     * pushes per-config switches. The result is true only when cProxy.started holds afterwards.
     */
    boolean startCProxy(SdkConfig cfg) {
        if (!initialized) {
            if (!cProxy.started && cfg.listMode != ProxyListMode.NONE) {
                // Host list joined by commas, e.g. [a.com, b.com] becomes "a.com,b.com"; sent only
                // before native setup.
                CProxyJNI.setNativeString(cfg.listMode == ProxyListMode.BLACKLIST ? 7 : 8, TextUtils.join(",", cfg.hostList));
            }
        }
        // Registers this cProxy as the native-side instance when none is set.
        if (CProxyJNI.getInstance() == null) {
            CProxyJNI.setInstance(cProxy);
        }
        boolean cproxyReady = false;
        if (!cfg.loaded) {
            cproxyReady = false;
        } else if (!cfg.proxyEnabled) {
            Log.debug("Initialization", "Ixmelor is not enabled. Please check your portal configurations settings.");
            cproxyReady = false;
        } else if ((cfg.nProxyList.length == 0) && !initialized) {
            cproxyReady = false;
        } else {
            //We are in good shape. Configure CProxy and get ready to relay requests through it.
            CProxyJNI.updateServers(cfg.nProxyList, cfg.epochTime);

            if (cfg.tlsProxyList != null){
                CProxyJNI.setTlsProxies(cfg.tlsProxyList);
            }

            try {
                // If any guard fails, configuration is skipped and readiness depends on whether
                // cProxy had started earlier.
                if (CProxyJNI.nativeLoaded && context != null && clientKey != null && cfg != null) {
                    cProxy.keepAlive = cfg.keepAlive;
                    cProxy.dnsCache = cfg.dnsCache;
                    cProxy.metricCallback = cfg.metricCallback;
                    cProxy.np2StreamFastConnect = cfg.useNp2StreamFastConnect;
                    if (!cProxy.started) {
                        if (CProxyJNI.nativeLoaded) {
                            CProxyJNI.setClientKey(clientKey);
                        }
                        CProxyJNI.reportMetrics(Integer.MAX_VALUE, "ss", 0, "ss2", 0, 0, new long[]{0L, 1L, 2L, 3L, 4L, 5L, 6L},
                                new long[]{0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L}, new long[]{0L, 1L, 2L, 3L, 4L, 5L},
                                new long[]{0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L}, "alpn");
                        CProxyJNI.reportSuspended("SHOULD_SETUP", "setup");
                        int setupResult = CProxyJNI.initNative();
                        // Native setup runs once; result codes 0 and 1 both count as started.
                        cProxy.started = setupResult == 0 || setupResult == 1;
                        if (cProxy.started) {
                            // With accelerationOverridden set, the config's passthrough value is
                            // not applied.
                            if (!cProxy.accelerationOverridden) {
                                cProxy.accelerationDisabled = cfg.passthrough;
                                int generation = cfg.acceleratedConfigGeneration;
                                // Lock per generation: a stored generation at or above the
                                // config's keeps the stored choice, else the current one is saved.
                                // E.g. stored 3 vs config 2 keeps it; stored 1 vs 2 saves anew.
                                // The boolean under the accelerated key holds
                                // accelerationDisabled.
                                if (generation >= 0) {
                                    // the acceleration choice is kept per config generation
                                    SharedPreferences sharedPreferences = context.getSharedPreferences("com.ixmelor.shared_preferences", Context.MODE_PRIVATE);
                                    if (sharedPreferences.getInt("com.ixmelor.keys.accelerated_config_generation", -1) >= generation) {
                                        cProxy.accelerationDisabled = sharedPreferences.getBoolean("com.ixmelor.keys.accelerated", cProxy.accelerationDisabled);
                                        Log.debug("Initialization", "User is locked to acceleration " + (cProxy.accelerationDisabled ? "OFF" : "ON"));
                                    } else {
                                        sharedPreferences.edit()
                                                .putInt("com.ixmelor.keys.accelerated_config_generation", generation)
                                                .putBoolean("com.ixmelor.keys.accelerated", cProxy.accelerationDisabled).apply();
                                        Log.debug("Initialization", "User will be locked to acceleration " + (cProxy.accelerationDisabled ? "OFF" : "ON"));
                                    }
                                }
                            }
                            CProxyJNI.setNativeValue(1, cProxy.accelerationDisabled ? 0 : 1);
                        }
                    }
                    // Runs on every started pass so these switches follow the latest config; spare
                    // connections are pushed only when positive, so -1 or an optInt 0 leaves them
                    // unchanged.
                    if (cProxy.started) {
                        CProxyJNI.setNativeString(9, cfg.clientIp);
                        CProxyJNI.setNativeValue(2, cProxy.keepAlive ? 1 : 0);
                        CProxyJNI.setNativeValue(3, cProxy.dnsCache ? 1 : 0);
                        CProxyJNI.setNativeValue(4, cProxy.metricCallback ? 1 : 0);
                        CProxyJNI.setNativeValue(13, cProxy.np2StreamFastConnect ? 1 : 0);
                        if (cfg.tlsMaxSpareConnections > 0) {
                            CProxyJNI.setNativeValue(102, cfg.tlsMaxSpareConnections);
                            cProxy.tlsMaxSpareConnections = cfg.tlsMaxSpareConnections;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception here leaves cProxy marked not started, so readiness is false.
                cProxy.started = false;
            }
            if (!cProxy.started) {
                cproxyReady = false;
            } else {
                CProxyJNI.enableFlag();
                cproxyReady = true;
            }
        }
        return cproxyReady;
    }

    /**
     * Returns the cached config only while fresh. epochTime is in seconds and
     * cachingResponseMillis in ms, so epoch 1000 with 60000 stays fresh until the clock reaches
     * 1060000. A stale file is deleted. A missing or unreadable file gives null.
     */
    SdkConfig readCachedConfig() {
        try (FileInputStream fis = context.openFileInput(cachedConfigFileName);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            SdkConfig config = (SdkConfig) ois.readObject();
            if (config.epochTime * 1000 + config.cachingResponseMillis > Clock.now()) {
                return config;
            } else {
                context.deleteFile(cachedConfigFileName);
            }
        } catch (FileNotFoundException fe) {
            // no cached configuration
        } catch (Exception ex) {
            // unreadable cached configuration
        }
        return null;
    }

    void createSessionTracker(SdkConfig cfg) {
        // Only the first pass creates a tracker; later passes keep the existing one.
        if (!initialized) {
            // run session health checks
            sessionTracker = new SessionTracker(cfg.healthCheckFrequency, cProxy, proxySelector, localProxy);
        }
    }

    /**
     * Does nothing without TLS hosts. On a repeat pass it regenerates certificates under the
     * accelerator's lock only when the generation differs. On the first pass it starts SSL setup
     * on a new thread only when cProxy accelerates traffic.
     */
    void configureSslAcceleration(SdkConfig cfg) {
        if (cfg.tlsHosts == null || cfg.tlsHosts.length == 0) {
            Log.debug("Initialization", "No SSL hosts are configured");
        }
        else if (initialized){
            Log.debug("Initialization", "SDK is initialized already, only updating SSL acceleration configuration");
            SslAccelerator accelerator = sslAccelerator;
            int generation = cfg.tlsConfigGeneration;
            String[] hosts = cfg.tlsHosts;
            synchronized (accelerator) {
                try {
                    KeyManager keyManager = accelerator.keyManager;
                    Log.debug("KeyManager", "Updating certificates");
                    if (generation != keyManager.getGenNumber()) {
                        keyManager.generateCertificates(generation, hosts);
                    }
                } catch (Exception e) {
                    Log.warn("SSLAccelerator", "update Failed", e);
                }
            }
        } else if (!cProxy.isAccelerationEnabled()) {
            Log.debug("Initialization", "SSL Acceleration is not enabled since the traffic is not accelerated");
        } else {
            SslAccelerator accelerator = sslAccelerator;
            Log.debug("SSLAccelerator", "Initializing and enabling SSL Acceleration");
            new Thread(new SslInitTask(accelerator, cfg)).start();
        }
    }

    /**
     * Always returns true; InitTask ignores the result.
     */
    boolean markAuthenticated() {
        authenticated = true;
        return true;
    }

    void registerReceivers() {
        // Registered once on the first pass; the cast needs the Application context that
        // initialize checks for.
        if (!initialized) {
            IntentFilter wifiReceiverFilter = new IntentFilter();
            wifiReceiverFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            wifiReceiverFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            wifiReceiver = new ConnectivityReceiver(
                    cProxy,
                    configFetcher,
                    sessionTracker,
                    proxySelector,
                    localProxy);
            context.registerReceiver(wifiReceiver, wifiReceiverFilter);

            lifecycleCallbacks = new ActivityLifecycleTracker(this);
            ((Application) context).registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    void completeInitialization() {
        // Set before the callback runs, so the callback sees a finished SDK.
        initialized = true;
        runPendingCallback();
        Log.debug("Initialization", "Completed initialization for Ixmelor v" + Ixmelor.VERSION);
    }

    /**
     * Ignored while initialized or authenticated, for a non-Application context, or above API
     * level 25. Otherwise it records the inputs and computes the key digest; a failure there ends
     * the call through the outer catch. It then branches on hibernation, connectivity, or starting
     * init with any fresh cached config.
     */
    public final void initialize(Context context, String clientKey, JSONObject params, Runnable callback) {
        try {
            Log.debug("Initialization", "Starting Ixmelor initialization.");
            if (initialized) {
                Log.debug("Initialization", "Ixmelor is already initialized. Aborting initialize call.");
                return;
            }
            else if (authenticated) {
                Log.debug("Initialization", "Ixmelor is already authenticated. Initialization in progress or failed. Aborting initialize call.");
                return;
            }
            if (!(context instanceof Application)) {
                Log.debug("Initialization", "Application context required. Please use getApplicationContext() to initialize Ixmelor");
                return;
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1){
                Log.debug("Initialization", "Ixmelor does not yet support this Android OS version. Aborting initialize call.");
                return;
            }
            this.context = context;
            this.clientKey = clientKey;
            initParams = params;

            packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                appVersion = packageInfo.versionName;
            }
            catch (PackageManager.NameNotFoundException ex) {
                appVersion = "?";
            }

            AppInfo.init(this.context);
            pendingCallback = callback;

            computeClientKeyDigest();

            if(sslAccelerator == null){
                sslAccelerator = new SslAccelerator(this.context);
            }
            Diagnostics.init(context);

            SharedPreferences sp = this.context.getSharedPreferences(hibernateFileName, Context.MODE_PRIVATE);
            long currentTime = Clock.now();
            long startTime = sp.getLong(hibernateStartTimeKey, -1);
            long hibernateDuration = sp.getLong(hibernateDurationKey, -1);
            // E.g. start 1000 and duration 86400000 mean hibernating while now is below 86401000;
            // a start of -1 never hibernates.
            boolean inHibernateMode = (startTime != -1 && (currentTime < (startTime + hibernateDuration)));
            if (inHibernateMode) {
                Log.debug("Initialization", "Ixmelor SDK is currently in hibernate mode.");
            } else if (!NetworkUtils.isConnected(this.context)) {
                Log.debug("Initialization", "No connection. Ixmelor init task will startInitTime when connectivity is detected");
                // Init is deferred to this receiver until connectivity returns.
                retryReceiver = new ConnectivityRetryReceiver(this);
                this.context.registerReceiver(retryReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            } else {
                Log.debug("Initialization", "Starting Ixmelor init task in background. Time is: " + System.currentTimeMillis());
                SdkConfig cachedConfig = readCachedConfig();
                InitTask task = new InitTask(this);
                startInitTask(task, cachedConfig);
            }
        } catch (Exception ex) {
            Log.warn("Initialization", "Error initializing Ixmelor: " + ex.getMessage());
        }
    }

    /**
     * A cached config first runs a pass synchronously on the caller's thread so the SDK can work
     * at once, and its actualPop goes to the real task. If that pass fails, its shutdown sets the
     * flag that stops the background pass. The real task then fetches a fresh config on a new
     * thread.
     */
    void startInitTask(InitTask task, SdkConfig cachedConfig) {
        Log.debug("Initialization", "startInitTask");
        if (configFetcher == null) {
            configFetcher = new NetworkMonitor(context, clientKey, appVersion, packageName);
        }
        if (cachedConfig != null) {
            InitTask cachedTask = new InitTask(this);
            cachedTask.config = cachedConfig;
            cachedTask.run();
            task.pop = cachedConfig.actualPop;
        }
        task.timedTask = createStatisticsTask();
        new Thread(task).start();
    }

    private InitializationStatsTask createStatisticsTask() {
        InitializationStatsTask statsTask = null;
        // Samples roughly 5% of starts; tTime starts as the negative current time so adding the
        // end time yields elapsed ms.
        if (Math.random() > 0.95) {
            statsTask = new InitializationStatsTask(this.clientKey, this.appVersion, this.configFetcher);
            statsTask.tTime = Clock.now() * -1;
        }
        return statsTask;
    }

    /**
     * SHA-1 of the key's bytes in the default charset, Base64 without line breaks. A null key, a
     * missing algorithm or an empty digest throws, and initialize's catch then aborts.
     */
    private void computeClientKeyDigest() throws Exception {
        String digest = null;
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            byte[] bytes = this.clientKey.getBytes();
            crypt.update(bytes, 0, bytes.length);
            byte[] sha1hash = crypt.digest();
            digest = Base64.encodeToString(sha1hash, Base64.NO_WRAP);

            if (digest != null) {
                this.clientKeyDigest = digest;
            }
            if (this.clientKeyDigest == null || this.clientKeyDigest.length() == 0) {
                throw new Exception("Failed to generate digest for client key");
            }
        } catch (NoSuchAlgorithmException e) {
            Log.error(TAG, "computeClientKeyDigest SHA-1 MessageDigest not found");
            throw new Exception("Failed to generate digest for client key");
        }
    }

    public final boolean isAccelerated() {
        return initialized && cProxy.isAccelerationEnabled();
    }

    /**
     * Runs the teardown steps in order; an exception silently skips the remaining steps, including
     * the flag resets and receiver unregistration.
     */
    public final synchronized void shutdown() {
        try {
            if (sessionTracker != null) {
                sessionTracker.stopHealthCheck();
                sessionTracker.stop();
            }
            if (proxySelector != null) {
                proxySelector.enabled = false;
            }
            if (localProxy != null) {
                localProxy.stop();
            }
            if (cProxy != null) {
                if (cProxy.started) {
                    CProxyJNI.shutdownNative();
                }
            }
            if (sslAccelerator != null) {
                sslAccelerator.disable();
            }
            initialized = false;
            authenticated = false;
            initParams = null;
            shutdown = true;
            if (lifecycleCallbacks != null) {
                ((Application) context).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            }
            if (wifiReceiver != null) {
                context.unregisterReceiver(wifiReceiver);
            }
            if (retryReceiver != null) {
                context.unregisterReceiver(retryReceiver);
            }
        } catch (Exception ex) {
            // NOP
        }
    }
}
