/*
 * Supplies HTTP and HTTPS stream handlers that open connections through an OkHttp2 OkUrlFactory.
 * createURLStreamHandler hands back a FactoryStreamHandler that holds this factory. open does the
 * real work: for URLs that RequestMetric reports as trackable, it wraps each connection in a
 * metrics connection tied to the IxmelorManager singleton.
 */
package com.ixmelor.api;

import com.ixmelor.sdk.FactoryStreamHandler;
import com.ixmelor.sdk.MetricsConnection;
import com.ixmelor.sdk.MetricsHttpsConnection;
import com.ixmelor.sdk.RequestMetric;
import com.ixmelor.sdk.IxmelorManager;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import javax.net.ssl.HttpsURLConnection;

/**
 * URLStreamHandlerFactory backed by OkHttp's OkUrlFactory. Connections to trackable URLs
 * are wrapped so that their metrics are reported.
 */
public class NMOkUrlFactory implements URLStreamHandlerFactory {
    private final OkUrlFactory urlFactory;

    public NMOkUrlFactory() {
        // The no-argument form builds its own default OkHttpClient, so metrics wrapping works
        // without a caller-supplied client.
        this.urlFactory = new OkUrlFactory(new OkHttpClient());
    }

    public NMOkUrlFactory(OkHttpClient okHttpClient) {
        this.urlFactory = new OkUrlFactory(okHttpClient);
    }

    /**
     * Returns the underlying OkHttp client.
     */
    public OkHttpClient client() {
        return urlFactory.client();
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        // Protocol matching is case-sensitive. Any other protocol gets null, which lets the
        // platform fall back to its own handler.
        return (protocol.equals("http") || protocol.equals("https")) ? new FactoryStreamHandler(this, protocol) : null;
    }

    public HttpURLConnection open(URL url) {
        HttpURLConnection retval = urlFactory.open(url);
        if(RequestMetric.isTrackable(url)) {
            // HTTPS is checked first so the wrapper keeps the HttpsURLConnection type that callers
            // may cast to. Untrackable URLs get the plain OkHttp connection.
            if (retval instanceof HttpsURLConnection) {
                retval = new MetricsHttpsConnection(url, (HttpsURLConnection) retval, IxmelorManager.getInstance());
            } else {
                retval = new MetricsConnection(url, retval, IxmelorManager.getInstance());
            }
        }
        return retval;
    }
}
