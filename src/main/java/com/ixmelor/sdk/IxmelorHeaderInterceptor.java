package com.ixmelor.sdk;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public final class IxmelorHeaderInterceptor implements Interceptor {
  /**
   * When accelerated, adds an X-Ixmelor header holding the client key digest. If building that
   * request throws, the unmodified request proceeds instead.
   */
  public final Response intercept(Chain chain) throws IOException {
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
