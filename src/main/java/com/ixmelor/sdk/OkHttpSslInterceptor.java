/*
 * Applies the same rule to the com.squareup.okhttp client: an HTTPS request whose host the
 * SslAccelerator chooses to terminate disables acceleration when it ends in a 503 or an
 * SSLException, and the response or exception still reaches the caller.
 */
package com.ixmelor.sdk;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.SSLException;

public final class OkHttpSslInterceptor implements Interceptor {

  private final IxmelorManager sdk;

  public OkHttpSslInterceptor(IxmelorManager sdk) {
    this.sdk = sdk;
  }

  private void disableSslAcceleration() {
    // The field is read again here, so a null accelerator at this point is skipped.
    SslAccelerator accelerator = this.sdk.sslAccelerator;
    if (accelerator != null)
      accelerator.disable();
  }

  public final Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    URL url = request.url();

    boolean sslAccel = false;
    SslAccelerator accelerator = sdk.sslAccelerator;
    if (request.isHttps() && (accelerator != null) && accelerator.shouldTerminate(url.getHost())) {
      sslAccel = true;
    }

    Response response;
    try {
      response = chain.proceed(request);
      if (sslAccel) {
        if (response.code() == 503) {
          Log.debug("OkHttpSSLInterceptor", "SSL acceleration failed, disabling SSL acceleration");
          disableSslAcceleration();
        }
      }
    } catch (SSLException e) {
      if (sslAccel) {
        Log.error("OkHttpSSLInterceptor", "SSLInterceptor SSLException", e);
        disableSslAcceleration();
      }
      // Rethrown so the caller sees the original SSL failure; other IOExceptions pass through
      // without touching the accelerator.
      throw e;
    }
    return response;
  }
}
