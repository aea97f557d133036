/*
 * Builds Retrofit on an OkHttp 3 client wired by OkHttp3Factory; builder.client replaces any
 * client the caller already set on the builder.
 */
package com.ixmelor.sdk;

import retrofit2.Retrofit;

public final class RetrofitFactory {
    private RetrofitFactory() {
    }

    /**
     * Builds the Retrofit object over an OkHttp 3 client from OkHttp3Factory.
     */
    public static Retrofit create(Retrofit.Builder builder) {
        return builder.client(OkHttp3Factory.create()).build();
    }
}
