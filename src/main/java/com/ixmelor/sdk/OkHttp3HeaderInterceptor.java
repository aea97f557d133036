package com.ixmelor.sdk;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttp3HeaderInterceptor implements Interceptor {
  /**
   * When accelerated, adds an X-Ixmelor header holding the client key digest. If building that
   * request throws, the unmodified request proceeds instead.
   */
  @Override public final Response intercept(Chain chain) throws IOException {
    Request autoHeadersRequest = chain.request();
    Response response;
    if (IxmelorManager.getInstance().isAccelerated()) {
      try {
        autoHeadersRequest = autoHeadersRequest.newBuilder().addHeader("X-Ixmelor",
                IxmelorManager.getInstance().clientKeyDigest).build();
      } catch (Exception e) {
      }
      response = chain.proceed(autoHeadersRequest);
    } else {
      response = chain.proceed(autoHeadersRequest);
    }
    return response;
  }
}
