package com.ixmelor.sdk;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.URL;

/**
 * Collects metrics about a network request using OkHttp
 */
public final class OkHttpMetricsInterceptor implements Interceptor {

  private final IxmelorManager sdk;

  public OkHttpMetricsInterceptor(IxmelorManager sdk) {
    this.sdk = sdk;
  }

  /**
   * Only trackable URLs get a RequestMetric, and all others pass straight through. A chain
   * exception is reported and rethrown. A failure while collecting metrics is only logged and
   * never replaces the response.
   */
  public final Response intercept(Chain chain) throws IOException {
    Response response;

    Request request = chain.request();
    URL url = request.url();

    if (RequestMetric.isTrackable(url)) {
      Log.debug("OkHttpMetricsInterceptor", "Collecting metrics for request, url: " + url.toString());
      // create and initialize a new RequestMetric
      RequestMetric metric = new RequestMetric(sdk, 3);

      RequestBody requestBody = request.body();

      metric.setUrl(url);

      metric.https = request.isHttps();

      // add the bytes written from the request body
      if (requestBody != null) {
        // An unknown body length comes back as -1 and is added as given.
        metric.addRequestBytes(requestBody.contentLength());
      }

      // mark the start of the request execution
      metric.markStart();
      // execute the request
      try {
        response = chain.proceed(request);
      } catch (Exception e) {
        Log.debug("OkHttpMetricsInterceptor", "Interceptor exception: ", e);
        metric.setErrorCode(e);
        metric.report();
        throw e;
      }
      try {
        // add the bytes read from the response body
        ResponseBody responseBody = response.body();
        if (responseBody != null) {
          metric.addResponseBytes(responseBody.contentLength());
        }
        // collect metrics from the response
        int method = 0;
        try {
          // A missing header defaults to "0", and an unparsable value leaves method at 0.
          String methodStr = response.header("X-Ixmelor-CProxy-Method", "0");
          method = Integer.parseInt(methodStr);
        } catch (Exception e) {
          // ignore
        }
        metric.markFirstByte(response.code(), method);

        // reporting metrics
        metric.report();
      } catch (Exception e) {
        Log.debug("OkHttpMetricsInterceptor", "Failed to collect metrics, Error:" + e.getMessage());
      }

    } else {
      Log.debug("OkHttpMetricsInterceptor", "Not collecting metrics for request, url: " + url.toString());

      response = chain.proceed(request);
    }

    return response;

  }
}
