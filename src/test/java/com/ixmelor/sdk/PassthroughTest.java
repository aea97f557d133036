/*
 * Starts the SDK with a key whose config is passthrough. The SDK counts as initialized but not
 * accelerated, and accelerated config generation 1 is saved in the shared preferences. A request
 * through the OkHttp 3 client is still measured, and its metric is marked passthru true.
 */
package com.ixmelor.sdk;

import static com.ixmelor.StandIns.app;
import static com.ixmelor.StandIns.initialize;
import static com.ixmelor.StandIns.origin;
import static com.ixmelor.StandIns.originUrl;
import static com.ixmelor.StandIns.statsFor;
import static com.ixmelor.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixmelor.api.Ixmelor;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class PassthroughTest {
    @Test
    public void aPassthroughConfigStartsTheSdkWithoutAccelerationAndLocksIt() throws Exception {
        assertTrue(initialize("PassthroughKey01"));
        assertTrue(Ixmelor.isInitialized());
        assertFalse(Ixmelor.isAccelerated());
        SharedPreferences lock = app().getSharedPreferences("com.ixmelor.shared_preferences", Context.MODE_PRIVATE);
        // -1 is only the default for a missing entry, so reading 1 shows the write happened.
        assertEquals(1, lock.getInt("com.ixmelor.keys.accelerated_config_generation", -1));

        HttpServer origin = origin();
        Ixmelor.createOkHttp3Client().newCall(new Request.Builder().url(originUrl(origin, "/passthrough")).build()).execute().close();
        // The path is matched with its slash escaped, as the stats JSON writes it.
        waitFor(() -> statsFor("PassthroughKey01").stream()
                .anyMatch(batch -> batch.contains("\\/passthrough") && batch.contains("\"passthru\":true")), 30);
        origin.stop(0);
    }
}
