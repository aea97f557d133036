/*
 * Builds an OkHttp 2 client wired to the IxmelorManager singleton. It reads the manager's config
 * and SslAccelerator once, at creation, so later changes to either do not reach a client already
 * made.
 */
package com.ixmelor.sdk;

import com.squareup.okhttp.OkHttpClient;

/**
 * OkHttp 2 clients measured by the SDK and, once it has an SslAccelerator, using its socket
 * factory.
 */
public final class OkHttp2Factory {
    private OkHttp2Factory() {
    }

    public static OkHttpClient create() {
        IxmelorManager sdk = IxmelorManager.getInstance();
        OkHttpClient client = new OkHttpClient();
        // Interceptors run in the order they are added, so the metrics interceptor is outermost
        // and sees the outcome, exceptions included, of the SSL and header interceptors after it.
        client.interceptors().add(new OkHttpMetricsInterceptor(sdk));
        client.interceptors().add(new OkHttpSslInterceptor(sdk));
        // A null config adds no header interceptor, the same as a config that disables the header.
        if (sdk.config != null && !sdk.config.disableIxmelorRequestHeader) {
            client.interceptors().add(new IxmelorHeaderInterceptor());
        }
        if (sdk.sslAccelerator != null) {
            client.setSslSocketFactory(sdk.sslAccelerator.getSSLSocketFactory());
        }
        return client;
    }
}
