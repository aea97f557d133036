/*
 * Sends one request through the SDK's OkHttp 3 client to a local origin and waits for its metric
 * to appear in the stats recorded for the key. The app is marked debuggable before initialize. The
 * test then expects a metric from the native proxy with a direct relay, passthrough off, and the
 * spare connection count of 4.
 */
package com.ixmelor.sdk;

import static com.ixmelor.StandIns.app;
import static com.ixmelor.StandIns.initialize;
import static com.ixmelor.StandIns.origin;
import static com.ixmelor.StandIns.originUrl;
import static com.ixmelor.StandIns.statsFor;
import static com.ixmelor.StandIns.waitFor;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import com.ixmelor.api.Ixmelor;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class MetricsTest {
    private static final String KEY = "AcceleratedKey01";

    private static boolean recorded(String text) {
        return statsFor(KEY).stream().anyMatch(batch -> batch.contains(text));
    }

    @Test
    public void nativeMetricsOfADebuggableAppAreUploaded() throws Exception {
        app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(initialize(KEY));
        HttpServer origin = origin();
        Ixmelor.createOkHttp3Client().newCall(new Request.Builder().url(originUrl(origin, "/native")).build()).execute().close();
        // The path is matched as \/native because the stats JSON escapes its slash.
        waitFor(() -> recorded("\"cproxy_metric\":true") && recorded("\"relay\":\"direct\"") && recorded("\"path\":\"\\/native\""), 30);
        assertTrue(recorded("\"passthru\":false"));
        assertTrue("the config's TLSMaxSpareConnections", recorded("\"spare_conn\":4"));
        origin.stop(0);
    }
}
