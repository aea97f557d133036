/*
 * A WebViewClient that can fetch a page's requests itself. shouldInterceptRequest replays requests
 * that qualify through a lazily built OkHttp 3 client and turns the OkHttp response into a
 * WebResourceResponse. A request that doesn't qualify, or whose fetch throws, goes to the wrapped
 * client or to WebViewClient's default, which lets the WebView load it as usual. Page events are
 * forwarded only when a wrapped client exists.
 */
package com.ixmelor.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * While the SDK is accelerated, a page's GET requests over http(s) are fetched with the SDK's
 * OkHttp 3 client. Everything else, and the page events, go to the wrapped client when there is
 * one.
 */
public class IxmelorWebViewClient extends WebViewClient {
    private final IxmelorManager sdk;
    /**
     * Optional; when null, page events are dropped and WebViewClient's default behavior applies.
     */
    private final WebViewClient callback;
    private OkHttpClient client;

    public IxmelorWebViewClient(IxmelorManager sdk, Activity activity) {
        this(sdk, activity, null);
    }

    public IxmelorWebViewClient(IxmelorManager sdk, Activity activity, WebViewClient callback) {
        this.sdk = sdk;
        this.callback = callback;
    }

    /**
     * Built on the first intercepted request and reused after that. WebView calls
     * shouldInterceptRequest off the UI thread, and synchronized keeps concurrent first calls from
     * building two clients.
     */
    private synchronized OkHttpClient client() {
        if (client == null) {
            client = OkHttp3Factory.create();
        }
        return client;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        // WebResourceRequest exposes no request body, so only GET can be replayed as sent; only
        // http and https URLs are handed to OkHttp.
        if (sdk.isAccelerated() && "GET".equalsIgnoreCase(request.getMethod())
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            try {
                Request.Builder builder = new Request.Builder().url(uri.toString());
                for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                    // header() replaces any earlier value with the same name, so each request
                    // header is sent once.
                    builder.header(header.getKey(), header.getValue());
                }
                Response response = client().newCall(builder.build()).execute();
                ResponseBody body = response.body();
                MediaType type = body.contentType();
                Map<String, String> headers = new HashMap<>();
                for (String name : response.headers().names()) {
                    // A response header with several values ends up with one, since header(name)
                    // returns the last of them.
                    headers.put(name, response.header(name));
                }
                // For Content-Type "text/html; charset=utf-8" the MIME type is "text/html" and the
                // encoding "UTF-8"; with no Content-Type both are null. The open body stream is
                // handed to the WebView to read.
                return new WebResourceResponse(
                        type != null ? type.type() + "/" + type.subtype() : null,
                        type != null && type.charset() != null ? type.charset().name() : null,
                        response.code(), response.message(), headers, body.byteStream());
            } catch (Exception e) {
                // Any failure, including the network call itself, falls through to the normal path
                // below.
                Log.warn("IxmelorWebViewClient", "Request not fetched by Ixmelor: " + uri, e);
            }
        }
        return callback != null ? callback.shouldInterceptRequest(view, request) : super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (callback != null) {
            callback.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (callback != null) {
            callback.onPageFinished(view, url);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (callback != null) {
            callback.onReceivedError(view, request, error);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Without a wrapped client the default is used, which lets the WebView load the URL
        // itself.
        return callback != null ? callback.shouldOverrideUrlLoading(view, request) : super.shouldOverrideUrlLoading(view, request);
    }
}
