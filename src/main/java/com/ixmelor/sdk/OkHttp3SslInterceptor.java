/*
 * Watches HTTPS requests that the SslAccelerator chooses to terminate and switches acceleration
 * off when one of them fails. A 503 response or an SSLException disables it, and the caller still
 * receives the response or exception unchanged.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.SSLException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttp3SslInterceptor implements Interceptor {

  private final IxmelorManager sdk;

  public OkHttp3SslInterceptor(IxmelorManager sdk) {
    this.sdk = sdk;
  }

  private void disableSslAcceleration() {
    SslAccelerator accelerator = this.sdk.sslAccelerator;
    if (accelerator != null)
      accelerator.disable();
  }

  @Override
  public final Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    URL url = request.url().url();

    boolean sslAccel = false;
    SslAccelerator accelerator = sdk.sslAccelerator;
    // The decision is made before proceeding, so only requests chosen for acceleration can disable
    // it; a null accelerator selects none.
    if (request.isHttps() && (accelerator != null) && accelerator.shouldTerminate(url.getHost())) {
      sslAccel = true;
    }

    Response response;
    try {
      response = chain.proceed(request);
      if (sslAccel) {
        if (response.code() == 503) {
          Log.debug("OkHttp3SSLInterceptor", "SSL acceleration failed, disabling SSL acceleration");
          disableSslAcceleration();
        }
      }
    } catch (SSLException e) {
      if (sslAccel) {
        Log.error("OkHttp3SSLInterceptor", "SSLInterceptor SSLException", e);
        disableSslAcceleration();
      }
      throw e;
    }

    return response;
  }
}
