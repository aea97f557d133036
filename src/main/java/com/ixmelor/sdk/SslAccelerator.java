/*
 * Holds the state for terminating TLS inside the app. That state is an SSL context whose trust
 * list can later gain a locally generated CA, the host patterns eligible for termination, and the
 * enabled switch. The constructor builds the context with only the system trust manager.
 * SslInitTask later adds the patterns, installs the local CA, sets config and turns enabled on.
 * shouldTerminate answers for each host from those patterns through a cache, getSSLSocketFactory
 * hands out one lazily created factory, and warmUpTls opens keep-alive connections to the
 * configured concrete hosts.
 */
package com.ixmelor.sdk;

import android.content.Context;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SslAccelerator {
    public KeyManager keyManager = null;
    /**
     * Maps each host string, as given and not lower-cased, to its match result. Entries are never
     * removed, so patterns added after a host was cached do not change its answer.
     */
    private final ConcurrentHashMap hostCache = new ConcurrentHashMap();
    /**
     * Compiled by wildcardToPattern from the config's TLS hosts and filled by SslInitTask.
     */
    final List allowedHostPatterns = new ArrayList();
    public IxmelorTrustManager trustManager = null;
    private SSLContext sslContext = null;
    private SSLSocketFactory socketFactory = null;
    /**
     * Set true by SslInitTask only after native code accepts the leaf certificate; disable turns
     * it off again.
     */
    boolean enabled = false;
    public SdkConfig config = null;

    public SslAccelerator(Context applicationContext) {
        this.keyManager = new KeyManager(applicationContext);
        try {
            Log.info("SSLAccelerator", "Initializing SSLContext");
            ArrayList arrayList = new ArrayList();
            // Starts with the system trust manager alone, so HTTPS through this context behaves
            // like the default until the local CA is added.
            arrayList.add(getSystemTrustManager());
            this.trustManager = new IxmelorTrustManager(this);
            this.trustManager.setTrustManagers(arrayList);
            this.sslContext = SSLContext.getInstance("TLS");
            // Null key managers and a null random source select the provider defaults.
            this.sslContext.init(null, new TrustManager[]{this.trustManager}, null);
        } catch (Exception e) {
            Log.error("SSLAccelerator", "Failed to initialize SSLContext", e);
        }
    }

    public final boolean shouldTerminate(String host) {
        try {
            // A disabled accelerator, a missing context or a null host means no termination, and
            // the cache is not touched.
            if (!this.enabled || this.sslContext == null || host == null) {
                return false;
            }
            if (this.hostCache.containsKey(host)) {
                return ((Boolean) this.hostCache.get(host)).booleanValue();
            }
            Iterator iterator = this.allowedHostPatterns.iterator();
            while (iterator.hasNext()) {
                Pattern pattern = (Pattern) iterator.next();
                // The host is lower-cased because the patterns are built from lower-cased text.
                if (pattern.matcher(host.toLowerCase()).matches()) {
                    this.hostCache.put(host, true);
                    return true;
                }
            }
            this.hostCache.put(host, false);
            return false;
        } catch (Exception e) {
            Log.error("SSLAccelerator", "shouldTerminate Failed, Host: " + host, e);
            return false;
        }
    }

    public final void disable() {
        this.enabled = false;
        CProxyJNI.disableSslNative();
    }

    public final SSLSocketFactory getSSLSocketFactory() {
        SSLSocketFactory factory = null;
        try {
            if (this.sslContext == null) {
                Log.error("SSLAccelerator", "SSL Context is not initialized");
            } else {
                if (this.socketFactory == null) {
                    initSocketFactory();
                }
                factory = this.socketFactory;
            }
        } catch (Exception e) {
            Log.error("SSLAccelerator", "getSSLSocketFactory Failed", e);
        }
        return factory;
    }

    static X509TrustManager getSystemTrustManager() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // The default factory must yield exactly one X509TrustManager; anything else raises an
            // IllegalStateException.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
            return (X509TrustManager) trustManagers[0];
        } catch (GeneralSecurityException e) {
            Log.error("SSLAccelerator", "Failed to get system default TrustManager", e);
            // Provider failures become an AssertionError, an Error that passes through the catch
            // (Exception) blocks of callers, including the constructor.
            throw new AssertionError();
        }
    }

    private synchronized void initSocketFactory() {
        // Checked again under the lock because getSSLSocketFactory tests it before locking.
        if (this.socketFactory == null) {
            this.socketFactory = this.sslContext.getSocketFactory();
        }
    }

    /**
     * Example: *.example.com becomes ^[a-zA-Z0-9-_\.]+\.example\.com$. Dots are in the star's
     * class, so the star can span several labels, while a bare example.com does not match.
     */
    static Pattern wildcardToPattern(String tlsHost) {
        StringBuilder builder = new StringBuilder();
        builder.append("^");
        for (char c : tlsHost.toLowerCase().toCharArray()) {
            if (c == '*') {
                builder.append("[a-zA-Z0-9-_\\.]+");
            } else if (c == '.') {
                builder.append("\\.");
            } else {
                builder.append(c);
            }
        }
        builder.append("$");
        return Pattern.compile(builder.toString());
    }

    public final void warmUpTls() {
        // Runs only when a config with hosts asks for warm-up and termination is enabled.
        if (this.config != null && this.config.tlsHosts != null && this.config.tlsHosts.length != 0 && this.config.tlsWarmUp && this.enabled) {
            try {
                CProxyJNI.setNativeValue(11, CProxyJNI.sessionLifetime);
                for (int i = 0; i < this.config.tlsHosts.length; i++) {
                    String tlsHost = this.config.tlsHosts[i];
                    try {
                        URL url = new URL("https://" + tlsHost + "/_ixmelor_/_keepalive_");
                        // Wildcard entries are skipped because they name no single host, and so
                        // are hosts the proxy selector would not send through the proxy.
                        if (!tlsHost.contains("*") && IxmelorProxySelector.isUsingProxy(url)) {
                            try {
                                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                                // The native session lifetime value also serves as the connect
                                // timeout in milliseconds.
                                httpsURLConnection.setConnectTimeout(CProxyJNI.sessionLifetime);
                                httpsURLConnection.setRequestProperty("Connection", "Keep-Alive");
                                httpsURLConnection.setUseCaches(false);
                                httpsURLConnection.connect();
                                // Reading the status forces the full request and handshake; the
                                // body is never read.
                                httpsURLConnection.getResponseCode();
                                Log.info("SSLAccelerator", "TLS warmup for host: " + tlsHost);
                            } catch (IOException e) {
                                // the next host is still warmed
                            }
                        }
                    } catch (MalformedURLException e2) {
                        Log.info("SSLAccelerator", "Invalid TLS host: " + tlsHost);
                    }
                }
            } catch (Exception e3) {
            }
        }
    }
}
