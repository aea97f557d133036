package com.ixmelor.api;

import static com.ixmelor.StandIns.initialize;
import static com.ixmelor.StandIns.origin;
import static com.ixmelor.StandIns.originUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class IxmelorTest {
    @Test
    public void initializeStartsTheSdk() throws Exception {
        assertTrue(initialize("AcceleratedKey01"));
        assertTrue(Ixmelor.isInitialized());
        assertTrue(Ixmelor.isAuthenticated());
        assertTrue(Ixmelor.isAccelerated());
        HttpServer origin = origin();
        OkHttpClient client = Ixmelor.createOkHttp3Client();
        try (Response response = client.newCall(new Request.Builder().url(originUrl(origin, "/hello")).build()).execute()) {
            assertEquals(200, response.code());
            System.out.println(response.body().string());
        }
    }
}
