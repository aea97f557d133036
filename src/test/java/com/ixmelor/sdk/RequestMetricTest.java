/*
 * Checks how RequestMetric turns a failure into an error code and how it records the first
 * response byte. code builds a metric, hands it an exception and reads back errorCode. The second
 * test marks first bytes on a new connection and on a reused one, then reports a keep-alive
 * request.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;

import org.apache.http.conn.ConnectTimeoutException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

@RunWith(RobolectricTestRunner.class)
public class RequestMetricTest {
    private static int code(Exception e) {
        RequestMetric metric = new RequestMetric(IxmelorManager.getInstance(), 1);
        metric.setErrorCode(e);
        return metric.errorCode;
    }

    @Test
    public void errorCodesFollowTheExactExceptionClass() {
        assertEquals(218, code(new SocketTimeoutException()));
        assertEquals(108, code(new InterruptedIOException()));
        assertEquals(214, code(new SSLHandshakeException("x")));
        assertEquals(115, code(new SSLException("x")));
        assertEquals(204, code(new ConnectTimeoutException()));
        assertEquals(-1, code(new IOException()));
        assertEquals(-1, code(new IOException() { }));
        assertEquals(-1, code(new IllegalStateException()));
    }

    @Test
    public void firstByteIsMarkedOnceAndKeepalivesAreNotReported() throws Exception {
        RequestMetric metric = new RequestMetric(IxmelorManager.getInstance(), 1);
        metric.https = true;
        // Only the first markFirstByte counts, so the later 500 with 5 does not replace the 200
        // with 0.
        metric.markFirstByte(200, 0);
        metric.markFirstByte(500, 5);
        assertEquals(200, metric.responseCode);
        // The second argument is stored as method; with https set, 0 gives reqType 2, and 7 on the
        // reused metric gives reqType 3.
        assertEquals("new connection, proxy not running", 0, metric.method);
        assertEquals(2, metric.reqType);

        RequestMetric reused = new RequestMetric(IxmelorManager.getInstance(), 1);
        reused.https = true;
        reused.markFirstByte(200, 7);
        assertEquals(7, reused.method);
        assertEquals(3, reused.reqType);

        // A keep-alive path is not reported, so report leaves endTime at 0.
        reused.setUrl(new URL("https://localhost/_ixmelor_/_keepalive_"));
        reused.report();
        assertEquals(0, reused.endTime);
    }
}
