package com.ixmelor.sdk;

import java.io.IOException;
import java.net.URL;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Collects metrics about a network request using OkHttp
 */
public final class OkHttp3MetricsInterceptor implements Interceptor {

  private final IxmelorManager sdk;

  public OkHttp3MetricsInterceptor(IxmelorManager sdk) {
    this.sdk = sdk;
  }

  @Override
  public final Response intercept(Chain chain) throws IOException {
    Response response;

    Request request = chain.request();
    URL url = request.url().url();

    if (RequestMetric.isTrackable(url)) {
      Log.debug("OkHttp3MetricsInterceptor", "Collecting metrics for request, url: " + url.toString());
      // create and initialize a new RequestMetric
      RequestMetric metric = new RequestMetric(sdk, 4);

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
        Log.debug("OkHttp3MetricsInterceptor", "Interceptor exception: ", e);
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
        Log.debug("OkHttp3MetricsInterceptor", "Failed to collect metrics, Error:" + e.getMessage());
      }

    } else {
      Log.debug("OkHttp3MetricsInterceptor", "Not collecting metrics for request, url: " + url.toString());

      response = chain.proceed(request);
    }

    return response;

  }
}
