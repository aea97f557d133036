/*
 * Checks that a WebView set up through Ixmelor.initializeWebView loads pages through the SDK while
 * still passing events to the caller's own WebViewClient. The test drives the client that is
 * actually installed on the WebView with a GET and a POST to a local origin server. It expects the
 * GET to be answered by the SDK itself and the POST to fall through to the caller's client. It
 * also expects onPageFinished to reach the caller.
 */
package com.ixmelor.sdk;

import static com.ixmelor.StandIns.initialize;
import static com.ixmelor.StandIns.origin;
import static com.ixmelor.StandIns.originUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixmelor.api.Ixmelor;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * Builds a minimal request where only the method and URL vary; it is always a main-frame,
     * non-redirect, gesture-free request with no headers.
     */
    private static WebResourceRequest request(String method, String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return method;
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    public void pageLoadsGoThroughTheSdkAndEventsReachTheCallersClient() throws Exception {
        // initializeWebView is called only after this returns true, so the SDK is ready before the
        // WebView is wired.
        assertTrue(initialize("AcceleratedKey01"));
        HttpServer origin = origin();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        List<String> events = new ArrayList<>();
        Ixmelor.initializeWebView(webView, activity, new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                events.add("finished " + url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                events.add("intercept " + request.getMethod());
                return null;
            }
        });
        // Reads back the client installed on the WebView rather than using the caller's client, so
        // every call below goes through the SDK's own handling first.
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The test expects the SDK's answer to carry the origin's status, MIME type and a body
        // that starts with the request line the origin received.
        WebResourceResponse page = client.shouldInterceptRequest(webView, request("GET", originUrl(origin, "/page")));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/plain", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").startsWith("GET /page "));
        // A null result lets the WebView load the POST itself, and this call is also expected to
        // reach the caller's shouldInterceptRequest.
        assertNull(client.shouldInterceptRequest(webView, request("POST", originUrl(origin, "/form"))));
        client.onPageFinished(webView, originUrl(origin, "/page"));
        // The list compares in order and has no "intercept GET" entry, so the GET must never have
        // been handed to the caller's shouldInterceptRequest.
        assertEquals(List.of("intercept POST", "finished " + originUrl(origin, "/page")), events);
        origin.stop(0);
    }
}
