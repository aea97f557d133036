/*
 * Starts the SDK with a key and waits for its initialization callback. It then sends one GET to a
 * local HTTP server from StandIns.origin, through the OkHttp 3 client the SDK creates. Afterwards
 * it polls the metrics StandIns recorded for the key until a batch mentions the request's path,
 * which shows the request was measured and uploaded.
 */
package com.ixmelor.examples;

import com.ixmelor.StandIns;
import com.ixmelor.api.Ixmelor;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import okhttp3.Request;
import okhttp3.Response;

/**
 * An app's part: starts the SDK with its key, then makes one request through the SDK's OkHttp 3
 * client. Robolectric is the Android host, standing for an API 25 device.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void run() throws Exception {
        String key = System.getProperty("ixmelor.key", "AcceleratedKey01");
        StandIns.api25();
        StandIns.awaitService();

        // Released by the initialize callback; the await below gives it at most 30 seconds and
        // carries on even if the callback never fires.
        CountDownLatch started = new CountDownLatch(1);
        Ixmelor.initialize(StandIns.app(), key, () -> {
            System.out.println("isInitialized: " + Ixmelor.isInitialized());
            System.out.println("isAuthenticated: " + Ixmelor.isAuthenticated());
            System.out.println("isAccelerated: " + Ixmelor.isAccelerated());
            started.countDown();
        });
        started.await(30, TimeUnit.SECONDS);

        HttpServer origin = StandIns.origin();
        String url = StandIns.originUrl(origin, "/example");
        Request request = new Request.Builder().url(url).build();
        // try-with-resources closes the response once the body has been read as a string.
        try (Response response = Ixmelor.createOkHttp3Client().newCall(request).execute()) {
            System.out.println("GET " + url + ": " + response.code() + " " + response.body().string());
        }
        // A delay of 0 shuts the server down at once; the request has already completed by then.
        origin.stop(0);

        // Matches a batch whose JSON writes the path with its slash escaped as \/, as in
        // "path":"\/example".
        Predicate<String> ownRequest = batch -> batch.contains("\"path\":\"\\/example\"");
        // Polls until some recorded batch for this key matches, with 30 as the limit; get() below
        // throws if no batch has matched by then.
        StandIns.waitFor(() -> StandIns.statsFor(key).stream().anyMatch(ownRequest), 30);
        System.out.println("metrics uploaded to the stand-in service: "
                + StandIns.statsFor(key).stream().filter(ownRequest).findFirst().get());
    }
}
