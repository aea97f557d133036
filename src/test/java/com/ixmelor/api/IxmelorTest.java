/*
 * Exercises the public Ixmelor API against a local origin: start-up and proxying, switching
 * acceleration, log-level mapping and argument checks in initialize. get is the shared request
 * helper and uses a new OkHttp 3 client for each call.
 */
package com.ixmelor.api;

import static com.ixmelor.StandIns.app;
import static com.ixmelor.StandIns.initialize;
import static com.ixmelor.StandIns.origin;
import static com.ixmelor.StandIns.originUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixmelor.cproxy.CProxyJNI;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class IxmelorTest {
    private static String get(String url) throws Exception {
        // try-with-resources closes the response after its body is read; any status other than 200
        // fails the test.
        try (Response response = Ixmelor.createOkHttp3Client().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, response.code());
            return response.body().string();
        }
    }

    @Test
    public void initializeStartsTheSdkAndItsRequestsGoThroughTheNativeProxy() throws Exception {
        assertTrue(initialize("AcceleratedKey01"));
        assertTrue(Ixmelor.isInitialized());
        assertTrue(Ixmelor.isAuthenticated());
        assertTrue(Ixmelor.isAccelerated());
        HttpServer origin = origin();
        String body = get(originUrl(origin, "/hello"));
        assertTrue(body, body.startsWith("GET /hello "));
        // An absent header would print as null in the echo, so a non-null value shows that the
        // header interceptor ran.
        assertNotEquals("the config asks for X-Ixmelor", "GET /hello null", body);
        assertEquals("relayed by the native proxy", 1, CProxyJNI.getValueByString(1, "localhost"));
        origin.stop(0);
    }

    @Test
    public void setAccelerationSwitchesAccelerationOffAndOn() throws Exception {
        assertTrue(initialize("AcceleratedKey01"));
        HttpServer origin = origin();
        // The test expects true to leave isAccelerated false with no X-Ixmelor header sent, and
        // false to bring both back.
        Ixmelor.setAcceleration(true);
        assertFalse(Ixmelor.isAccelerated());
        assertEquals("GET /off null", get(originUrl(origin, "/off")));
        Ixmelor.setAcceleration(false);
        assertTrue(Ixmelor.isAccelerated());
        assertNotEquals("GET /on null", get(originUrl(origin, "/on")));
        origin.stop(0);
    }

    @Test
    public void getLogLevelRoundsUpToThePublicLevels() {
        // Each pair is {level set, level read back}: 0 to 2 read back as LOG_DETAIL, 3 as
        // LOG_WARNING, 4 and 5 as LOG_ERROR, and 6 or more as LOG_NONE.
        int[][] cases = {{0, Ixmelor.LOG_DETAIL}, {2, Ixmelor.LOG_DETAIL}, {3, Ixmelor.LOG_WARNING},
                {4, Ixmelor.LOG_ERROR}, {5, Ixmelor.LOG_ERROR}, {6, Ixmelor.LOG_NONE}, {99, Ixmelor.LOG_NONE}};
        for (int[] c : cases) {
            Ixmelor.setLogLevel(c[0]);
            assertEquals("level " + c[0], c[1], Ixmelor.getLogLevel());
        }
    }

    @Test
    public void initializeRejectsABadKeyBeforeABadContext() {
        // Both arguments are bad here, and the key message shows that the key is checked first.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Ixmelor.initialize(null, null));
        assertEquals("Please call initialize with a valid client key", e.getMessage());
        // A key that is too short is rejected even with a valid context.
        assertThrows(IllegalArgumentException.class, () -> Ixmelor.initialize(app(), "short"));
        e = assertThrows(IllegalArgumentException.class, () -> Ixmelor.initialize(null, "AcceleratedKey01"));
        assertEquals("Invalid context object for Ixmelor", e.getMessage());
        // with options, a key of another length reaches the SDK
        e = assertThrows(IllegalArgumentException.class, () -> Ixmelor.initialize(null, "short", new JSONObject()));
        assertEquals("Invalid context object for Ixmelor", e.getMessage());
    }
}
