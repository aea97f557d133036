/*
 * Wires OkHttp 3 the same way as the OkHttp 2 factory. Interceptors go onto a builder, the
 * accelerator's socket factory and trust manager are set when an accelerator exists, and the
 * client is built.
 */
package com.ixmelor.sdk;

import okhttp3.OkHttpClient;

/**
 * OkHttp 3 clients measured by the SDK and, once it has an SslAccelerator, using its socket
 * factory and trust manager.
 */
public final class OkHttp3Factory {
    private OkHttp3Factory() {
    }

    public static OkHttpClient create() {
        return create(new OkHttpClient.Builder());
    }

    /**
     * Changes the caller's builder in place: building twice from the same builder adds each
     * interceptor twice. The metrics and SSL interceptors both take the manager read here, once
     * per call.
     */
    public static OkHttpClient create(OkHttpClient.Builder builder) {
        IxmelorManager sdk = IxmelorManager.getInstance();
        builder.addInterceptor(new OkHttp3MetricsInterceptor(sdk));
        builder.addInterceptor(new OkHttp3SslInterceptor(sdk));
        if (sdk.config != null && !sdk.config.disableIxmelorRequestHeader) {
            builder.addInterceptor(new OkHttp3HeaderInterceptor());
        }
        // Read into a local so that the null check and both getters use the same accelerator.
        SslAccelerator accelerator = sdk.sslAccelerator;
        if (accelerator != null) {
            builder.sslSocketFactory(accelerator.getSSLSocketFactory(), accelerator.trustManager);
        }
        return builder.build();
    }
}
