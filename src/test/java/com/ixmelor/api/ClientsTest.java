/*
 * Starts the SDK with one key and sends requests to a local origin through every client Ixmelor
 * hands out: OkHttp 2, OkHttp 3, Retrofit and NMOkUrlFactory. It then polls the service's stats
 * until each request, including two that time out, shows up with its expected metric source and
 * error code.
 */
package com.ixmelor.api;

import static com.ixmelor.StandIns.initialize;
import static com.ixmelor.StandIns.origin;
import static com.ixmelor.StandIns.originUrl;
import static com.ixmelor.StandIns.statsFor;
import static com.ixmelor.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixmelor.cproxy.CProxyJNI;
import com.ixmelor.sdk.MetricsConnection;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The clients that Ixmelor hands out go through the native proxy and their requests are measured
 * and uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {
    interface Echo {
        /**
         * Relative to a base URL ending in "/", this posts to /retrofit, the path the upload check
         * looks for.
         */
        @POST("retrofit")
        Call<ResponseBody> post(@Body RequestBody body);
    }

    private static boolean uploaded(String path, int metricSource, int errorCode) {
        // Field order matters: sdk_error_code, then metric_source, then path, all inside one JSON
        // object, since [^}]* cannot cross a closing brace. The doubled escaping matches the
        // JSON's escaped slash, so "okhttp2" matches "path":"\/okhttp2".
        Pattern metric = Pattern.compile("\"sdk_error_code\":" + errorCode + ",[^}]*\"metric_source\":" + metricSource
                + ",[^}]*\"path\":\"\\\\/" + path + "\"");
        return statsFor("AcceleratedKey01").stream().anyMatch(batch -> metric.matcher(batch).find());
    }

    @Test
    public void everyClientIsProxiedAndMeasured() throws Exception {
        assertTrue(initialize("AcceleratedKey01"));
        HttpServer origin = origin();

        com.squareup.okhttp.Response okHttp2 = Ixmelor.createOkHttpClient()
                .newCall(new com.squareup.okhttp.Request.Builder().url(originUrl(origin, "/okhttp2")).build()).execute();
        // The echo body begins with the method and the path, so this checks that the request
        // reached the origin with both unchanged.
        assertTrue(okHttp2.body().string().startsWith("GET /okhttp2 "));

        okhttp3.Response okHttp3 = Ixmelor.createOkHttp3Client(new okhttp3.OkHttpClient.Builder())
                .newCall(new okhttp3.Request.Builder().url(originUrl(origin, "/okhttp3")).build()).execute();
        assertEquals(200, okHttp3.code());
        // Closing the response releases its connection.
        okHttp3.close();

        Echo echo = Ixmelor.createRetrofit(originUrl(origin, "/")).create(Echo.class);
        retrofit2.Response<ResponseBody> posted = echo.post(RequestBody.create(MediaType.get("text/plain"), "hi")).execute();
        assertTrue(posted.body().string().startsWith("POST /retrofit "));
        assertEquals("POST relayed by the native proxy", 2, CProxyJNI.getValueByString(1, "localhost"));

        HttpURLConnection connection = new NMOkUrlFactory().open(new URL(originUrl(origin, "/urlfactory")));
        assertTrue(connection instanceof MetricsConnection);
        assertEquals(200, connection.getResponseCode());
        connection.getInputStream().close();

        // A request that fails is uploaded with its error code: an origin that never answers times out.
        try (ServerSocket silent = new ServerSocket(0)) {
            // This socket is bound but never answers, so each client's 1 s read timeout fires;
            // closing the socket ends both calls.
            String url = "http://localhost:" + silent.getLocalPort();
            com.squareup.okhttp.OkHttpClient timingOut2 = Ixmelor.createOkHttpClient();
            timingOut2.setReadTimeout(1, TimeUnit.SECONDS);
            assertThrows(SocketTimeoutException.class, () -> timingOut2
                    .newCall(new com.squareup.okhttp.Request.Builder().url(url + "/timeout2").build()).execute());
            okhttp3.OkHttpClient timingOut3 = Ixmelor.createOkHttp3Client(new okhttp3.OkHttpClient.Builder().readTimeout(1, TimeUnit.SECONDS));
            assertThrows(SocketTimeoutException.class, () -> timingOut3
                    .newCall(new okhttp3.Request.Builder().url(url + "/timeout3").build()).execute());
        }

        // Allows up to 30 s for all six uploads; the two timed-out requests are expected with
        // error code 218 and with the same metric sources as their clients' successful calls.
        waitFor(() -> uploaded("okhttp2", 3, 0) && uploaded("okhttp3", 4, 0) && uploaded("retrofit", 4, 0) && uploaded("urlfactory", 1, 0)
                && uploaded("timeout2", 3, 218) && uploaded("timeout3", 4, 218), 30);
        origin.stop(0);
    }
}
