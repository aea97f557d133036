/*
 * Wraps the native cproxy library. A static initializer tries to load it and records success in
 * nativeLoaded, and most static wrappers reach a native method only when that is set, otherwise
 * returning -2, null or false, or doing nothing. reportMetrics and reportSuspended forward to
 * native placeholders when loaded and then act in Java. Metrics go to the listener of the instance
 * registered through setInstance. A suspension message other than the two setup markers shuts down
 * IxmelorManager. An instance also holds configuration flags plus the proxy selector and local
 * proxy, which startProxy restarts around a native shutdown and init.
 */
package com.ixmelor.cproxy;

import com.ixmelor.sdk.LocalProxyServer;
import com.ixmelor.sdk.Log;
import com.ixmelor.sdk.MetricsBatcher;
import com.ixmelor.sdk.IxmelorProxySelector;
import com.ixmelor.sdk.ProxySelectorTask;
import com.ixmelor.sdk.IxmelorManager;

public class CProxyJNI {
    public static final String tag = CProxyJNI.class.getSimpleName();
    /**
     * Set only through setInstance. reportMetrics reads it for every message other than
     * Integer.MAX_VALUE.
     */
    private static CProxyJNI instance;
    /**
     * Written only by the static initializer. The guarded wrappers read it on each call, so after
     * a failed load none of them reaches native code.
     */
    public static boolean nativeLoaded;

    public static int setNativeValue(int key, int value) {
        // -2 is the shared "library not loaded" result, also used by enableSslSafe,
        // disableSslNative, getProxyPort and initNative.
        return nativeLoaded ? setValue(key, value) : -2;
    }

    private static native int setValue(int key, int value);

    // STATUS CODES
    private final int statusOk = 0;
    private final int statusWarn = 1;
    private final int statusErr = 2;
    private final int statusSkip = 3;
    private final int statusTimeout = 4;
    private final int statusRetry = 5;
    private final int statusFallback = 6;

    // METHOD types
    private final int methodUnknown = 0;
    private final int methodGet = 1;
    private final int methodPost = 2;
    private final int methodOther = 3;

    public static native void refreshListener();

    public static boolean setTlsProxies(String[] proxies) {
        if (nativeLoaded) {
            // Returns false both when the library is missing and when the native call reports
            // failure.
            return setTLSProxyList(proxies);
        }
        return false;
    }

    /**
     * Returns null when the library is not loaded, so callers get no key array at all rather than
     * an empty one.
     */
    public static String[] generateKeys(String[] hosts, String serverKey, String caKey, String caCertificate) {
        // The fourth native argument is always null, and caCertificate is passed in the fifth
        // position.
        return nativeLoaded ? genKeysAndCerts(hosts, serverKey, caKey, null, caCertificate) : null;
    }

    public static int enableSslSafe(String key, String certificate) {
        return nativeLoaded ? enableSSL(key, certificate) : -2;
    }

    public static int disableSslNative() {
        return nativeLoaded ? disableSSL() : -2;
    }

    private static native boolean setTLSProxyList(String[] proxies);

    public static native void setClientKey(String clientKey);

    private static native boolean setServerList(String[] servers);

    private static native void setServerTime(long time);

    private static native String[] genKeysAndCerts(String[] hosts, String serverKey, String caKey, String unused, String caCertificate);

    private static native int enableSSL(String key, String certificate);

    private static native int disableSSL();

    public static void updateServers(String[] servers, long serverTime) {
        // An empty server list is ignored entirely, leaving the native server time and list
        // unchanged. With a non-empty list, the time is set before the list.
        if (servers.length > 0) {
            if (nativeLoaded) {
                setServerTime(serverTime);
            }
            if (nativeLoaded) {
                setServerList(servers);
            }
        }
    }

    /**
     * Set to true by Ixmelor.setAcceleration. Being volatile, a write on one thread is visible to
     * readers on other threads.
     */
    public volatile boolean accelerationOverridden = false;

    public static int getProxyPort() {
        return nativeLoaded ? getPort() : -2;
    }

    private static native int getPort();

    public static native int getValueByString(int key, String host);

    private static native void reportMetricsPlaceholder(int message, String address, int size,
                                                        String url, int method, int type,
                                                        long[] timing, long[] bytes, long[] network, long[] ssl, String metric);

    private static native void reportSuspendedPlaceholder(String message, String reason);

    private static native void setString(int key, String value);

    private static native void setReportMetricsInfo(String cName, String mName);

    private static native void setReportSuspendedInfo(String cName, String mName);

    public static void setNativeString(int key, String value) {
        if (nativeLoaded) {
            setString(key, value);
        }
    }

    /**
     * Calls the metrics and suspend callbacks once with placeholder values.
     */
    public static void invokePlaceholders() {
        // The array lengths are 7, 8, 6 and 12; recordCproxyMetric reads 9, 8, 6 and 12, so the
        // batcher drops this entry. Integer.MIN_VALUE is not the MAX_VALUE marker, so this call
        // goes on to the debug branch, which needs setInstance to have been called.
        reportMetrics(Integer.MIN_VALUE, "sct", -1, "sct2", -1, -1, new long[]{-1L, 0L, 1L, 2L, 3L, 4L, 5L},
                new long[]{-1L, 0L, 1L, 2L, 3L, 4L, 5L, 6L}, new long[]{-1L, 0L, 1L, 2L, 3L, 4L},
                new long[]{-1L, 0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L}, "alpn2");
        // SHOULD_CALL_THROUGH takes the stack-search branch of reportSuspended, so this call never
        // shuts down the manager.
        reportSuspended("SHOULD_CALL_THROUGH", "call_through");
    }

    // CONFIGURATION PARAMETERS
    public boolean accelerationDisabled = false;
    public boolean keepAlive = true;
    public boolean dnsCache = true;
    public boolean metricCallback = true;
    public boolean np2StreamFastConnect = false;
    public int tlsMaxSpareConnections = -1;

    // RUNNING PARAMETERS
    public boolean started = false;// indicates whether the proxy connection has been started
    /**
     * Receives cproxy metrics in reportMetrics only while the registered instance has debugEnabled
     * set.
     */
    protected MetricsBatcher listener;
    public IxmelorProxySelector proxySelector;
    public LocalProxyServer localProxy;

    // TESTING/DEBUG
    public boolean verifyCerts = true;
    public boolean proxyReady = true;
    public boolean debugEnabled = false;
    public boolean autoSetup = false;
    public int lastStatus = -1;
    public static int sessionLifetime = 3600000;

    public CProxyJNI(){
    }

    public static void reportMetrics(int message, String address, int size,
                                     String url, int method, int type,
                                     long[] timing, long[] bytes, long[] network, long[] ssl, String metric) {

        // The native placeholder is called first, even for the MAX_VALUE marker, before any
        // Java-side handling.
        if (nativeLoaded) {
            reportMetricsPlaceholder(message, address, size, url, method, type, timing, bytes, network, ssl, metric);
        }

        // Whenever possible, determine the call stack for debugging.
        if (message == Integer.MAX_VALUE) {
            // Integer.MAX_VALUE is a marker message. The stack is searched for the first frame of
            // this class, which is reportMetrics itself, and that class and method name go to
            // setReportMetricsInfo. The method then returns without touching the instance.
            Thread currentThread = Thread.currentThread();
            StackTraceElement[] stack = currentThread.getStackTrace();
            String cName = CProxyJNI.class.getName();
            for (StackTraceElement stackElem : stack) {
                if (stackElem.getClassName().equals(cName)) {
                    String mName = stackElem.getMethodName();
                    if (nativeLoaded) {
                        setReportMetricsInfo(cName, mName);
                    }
                    // Stops at the first match, so only the innermost frame of this class is
                    // reported.
                    break;
                }
            }
            return;
        }

        // broadcast metrics if debugging enabled
        CProxyJNI proxy = CProxyJNI.instance;
        // instance must be set before any other message arrives, or this throws
        // NullPointerException.
        if (proxy.debugEnabled && proxy.listener != null) {
            // Both conditions have to hold; with debugEnabled false or no listener, the metric is
            // dropped without notice.
            proxy.listener.recordCproxyMetric(address, url, method, type, timing, bytes, network, ssl, metric);
        }
    }

    public static void setInstance(CProxyJNI proxy) {
        // Replaces any earlier registered instance. getInstance returns whatever was set last.
        instance = proxy;
    }

    public static void reportSuspended(String message, String address) {
        if (nativeLoaded) {
            reportSuspendedPlaceholder(message, address);
        }
        // Matching ignores case, so "should_setup" also counts. The two markers get the same stack
        // search as reportMetrics and report this method's name through setReportSuspendedInfo;
        // any other message shuts down the manager.
        if (message.equalsIgnoreCase("SHOULD_SETUP") || message.equalsIgnoreCase("SHOULD_CALL_THROUGH")) {
            Thread currentThread = Thread.currentThread();
            StackTraceElement[] stack = currentThread.getStackTrace();
            String cName = CProxyJNI.class.getName();
            for (StackTraceElement stackElem : stack) {
                if (stackElem.getClassName().equals(cName)) {
                    String mName = stackElem.getMethodName();
                    if (nativeLoaded) {
                        setReportSuspendedInfo(cName, mName);
                    }
                    return;
                }
            }
        } else {
            // Runs whether or not the library is loaded.
            IxmelorManager.getInstance().shutdown();
        }
    }

    static {
        nativeLoaded = false;

        try {
            System.loadLibrary("cproxy");
            nativeLoaded = true;
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.error("Initialization", "JNI unable to load. Ixmelor does not support this device.");
        }
    }

    public static int initNative() {
        return nativeLoaded ? init() : -2;
    }

    private static native int init();

    public static void shutdownNative() {
        if (nativeLoaded) {
            // The native result is discarded, so callers cannot tell whether shutdown succeeded.
            shutdown();
        }
    }

    private static native int shutdown();

    public static void enableFlag() {
        try {
            // Any Throwable from the native call is swallowed, so enabling the flag never raises.
            // When the library is not loaded, the call simply returns -2.
            setNativeValue(5, 1);
        } catch (Throwable ignored) {
        }
    }

    public static CProxyJNI getInstance() {
        // Returns null until setInstance has been called.
        return instance;
    }

    public final void setListener(MetricsBatcher metricsBatcher) {
        // reportMetrics reads the listener only from the registered instance, so setting it on any
        // other instance has no effect on reported metrics.
        this.listener = metricsBatcher;
    }

    /**
     * The order matters. The selector is disabled and the local proxy stopped before the native
     * proxy restarts, so nothing is routed to the old port. Native shutdown runs before init so
     * each start is a fresh one.
     */
    public final boolean startProxy() {
        try {
            this.proxySelector.enabled = false;
            this.localProxy.stop();
            shutdownNative();
            int nativeStatus = initNative();
            // statusOk or statusWarn counts as started. Any other value, including -2 when the
            // library is not loaded, leaves the selector disabled and the local proxy stopped.
            this.started = nativeStatus == statusOk || nativeStatus == statusWarn;
            if (this.started) {
                // The selector is pointed at the port the native proxy reports after init. Only
                // then is the selector enabled and the local proxy started.
                this.proxySelector.setProxy(ProxySelectorTask.createProxy(getProxyPort()));
                this.proxySelector.enabled = true;
                this.localProxy.start();
            }
            return this.started;
        } catch (Exception e) {
        }
        // Reached only when a step throws, for example when proxySelector or localProxy is null.
        // started can still be true if the failure came after it was assigned.
        return false;
    }

    public final boolean isAccelerationEnabled() {
        // Reflects only the Java flag that Ixmelor.setAcceleration writes; native state is not
        // queried.
        return !this.accelerationDisabled;
    }

    public final MetricsBatcher getListener() {
        return this.listener;
    }
}
