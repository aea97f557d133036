/*
 * Measures a request made through HttpURLConnection without changing how it behaves: every call is
 * forwarded to the wrapped connection, and the calls that open, send or receive also update one
 * RequestMetric. Each of those calls marks the start. The first response access records the status
 * code and the X-Ixmelor-CProxy-Method header. Response streams are wrapped to count bytes, and
 * failures record the IOException. The end of the body, close, disconnect or a failure each
 * trigger report.
 */
package com.ixmelor.sdk;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

/**
 * Wraps an HttpURLConnection, delegating every call, and fills a RequestMetric the way the OkHttp
 * interceptors do. The metric is reported once: when the response body ends or is closed, on
 * disconnect, or on an IOException.
 */
public class MetricsConnection extends HttpURLConnection {
    private final HttpURLConnection delegate;
    final RequestMetric metric;

    public MetricsConnection(URL url, HttpURLConnection delegate, IxmelorManager sdk) {
        super(url);
        this.delegate = delegate;
        // A fresh metric for each connection. The URL and whether the scheme is https are recorded
        // before any call, so even a connect failure reports them.
        this.metric = new RequestMetric(sdk, 1);
        this.metric.setUrl(url);
        this.metric.https = "https".equals(url.getProtocol());
    }

    /**
     * Records and reports the error, then returns the same exception so callers can write throw
     * failed(e) and keep its original type and stack trace.
     */
    private IOException failed(IOException e) {
        metric.setErrorCode(e);
        metric.report();
        return e;
    }

    private void markFirstByte() throws IOException {
        // Defaults to 0 when the header is absent: Integer.parseInt(null) throws
        // NumberFormatException, which the catch absorbs, as it does for a value that is not a
        // number.
        int method = 0;
        try {
            method = Integer.parseInt(delegate.getHeaderField("X-Ixmelor-CProxy-Method"));
        } catch (Exception e) {
            // a missing or unparsable header leaves method at 0
        }
        // The delegate sends the request and reads the status line here if it has not done so yet.
        // If the request failed, getHeaderField above returned null instead of throwing, and this
        // call throws the IOException that callers pass to failed.
        metric.markFirstByte(delegate.getResponseCode(), method);
    }

    /**
     * Returns null for a null stream, as getErrorStream gives when there is no error body.
     */
    private InputStream measured(InputStream in) {
        if (in == null) {
            return null;
        }
        return new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                // A single-byte read counts one byte unless it hit end of stream.
                return count(super.read(), 1);
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                // FilterInputStream.read(byte[]) calls this three-argument form, so bulk reads are
                // counted here exactly once; a read of 0 adds 0.
                int read = super.read(buffer, offset, length);
                count(read, read);
                return read;
            }

            private int count(int result, int bytes) {
                // End of stream, -1, triggers the report instead of adding to the count.
                if (result == -1) {
                    metric.report();
                } else {
                    metric.addResponseBytes(bytes);
                }
                return result;
            }

            @Override
            public void close() throws IOException {
                // Reports before closing, so a caller that stops reading early still gets the
                // metric sent.
                metric.report();
                super.close();
            }
        };
    }

    @Override
    public void connect() throws IOException {
        // Every entry point marks the start, since a caller may begin with connect,
        // getOutputStream, getResponseCode or getInputStream.
        metric.markStart();
        try {
            delegate.connect();
        } catch (IOException e) {
            throw failed(e);
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        metric.markStart();
        try {
            // The request body is written through MetricsOutputStream, which is given the same
            // metric.
            return new MetricsOutputStream(delegate.getOutputStream(), metric);
        } catch (IOException e) {
            throw failed(e);
        }
    }

    @Override
    public int getResponseCode() throws IOException {
        metric.markStart();
        try {
            // Records the first byte before returning the code; the delegate keeps the code it has
            // read, so a later getResponseCode returns it without a new request.
            markFirstByte();
            return delegate.getResponseCode();
        } catch (IOException e) {
            throw failed(e);
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        metric.markStart();
        try {
            // The stream is fetched before markFirstByte. An error status, for which
            // HttpURLConnection.getInputStream throws an IOException, therefore goes through
            // failed and is reported with that error.
            InputStream in = delegate.getInputStream();
            markFirstByte();
            return measured(in);
        } catch (IOException e) {
            throw failed(e);
        }
    }

    @Override
    public InputStream getErrorStream() {
        // No markStart here; the error stream is wrapped so its bytes are counted like those of
        // the input stream.
        return measured(delegate.getErrorStream());
    }

    @Override
    public void disconnect() {
        // Reports before the delegate is released, so a connection dropped without reading the
        // body still sends its metric.
        metric.report();
        delegate.disconnect();
    }

    @Override
    public String getResponseMessage() throws IOException {
        // From here on, calls only forward: timeouts, headers, method and streaming mode are kept
        // by the delegate, not by this object's inherited fields.
        return delegate.getResponseMessage();
    }

    @Override
    public boolean usingProxy() {
        return delegate.usingProxy();
    }

    @Override
    public void setRequestMethod(String method) throws java.net.ProtocolException {
        delegate.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        delegate.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public String getHeaderField(String name) {
        return delegate.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        return delegate.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return delegate.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return delegate.getHeaderFields();
    }

    @Override
    public int getHeaderFieldInt(String name, int defaultValue) {
        return delegate.getHeaderFieldInt(name, defaultValue);
    }

    @Override
    public long getHeaderFieldLong(String name, long defaultValue) {
        return delegate.getHeaderFieldLong(name, defaultValue);
    }

    @Override
    public long getHeaderFieldDate(String name, long defaultValue) {
        return delegate.getHeaderFieldDate(name, defaultValue);
    }

    @Override
    public int getContentLength() {
        return delegate.getContentLength();
    }

    @Override
    public long getContentLengthLong() {
        return delegate.getContentLengthLong();
    }

    @Override
    public String getContentType() {
        return delegate.getContentType();
    }

    @Override
    public String getContentEncoding() {
        return delegate.getContentEncoding();
    }

    @Override
    public long getExpiration() {
        return delegate.getExpiration();
    }

    @Override
    public long getDate() {
        return delegate.getDate();
    }

    @Override
    public long getLastModified() {
        return delegate.getLastModified();
    }

    @Override
    public Object getContent() throws IOException {
        return delegate.getContent();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Object getContent(Class[] classes) throws IOException {
        return delegate.getContent(classes);
    }

    @Override
    public Permission getPermission() throws IOException {
        return delegate.getPermission();
    }

    @Override
    public URL getURL() {
        return delegate.getURL();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        delegate.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        delegate.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return delegate.getReadTimeout();
    }

    @Override
    public void setDoInput(boolean doInput) {
        delegate.setDoInput(doInput);
    }

    @Override
    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        delegate.setDoOutput(doOutput);
    }

    @Override
    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    @Override
    public void setAllowUserInteraction(boolean allowUserInteraction) {
        delegate.setAllowUserInteraction(allowUserInteraction);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        delegate.setUseCaches(useCaches);
    }

    @Override
    public boolean getUseCaches() {
        return delegate.getUseCaches();
    }

    @Override
    public void setIfModifiedSince(long ifModifiedSince) {
        delegate.setIfModifiedSince(ifModifiedSince);
    }

    @Override
    public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    @Override
    public void setDefaultUseCaches(boolean defaultUseCaches) {
        delegate.setDefaultUseCaches(defaultUseCaches);
    }

    @Override
    public boolean getDefaultUseCaches() {
        return delegate.getDefaultUseCaches();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        delegate.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        delegate.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return delegate.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return delegate.getRequestProperties();
    }

    @Override
    public String toString() {
        // Shows the wrapped connection's text, so logs name the real connection rather than this
        // wrapper.
        return delegate.toString();
    }
}
