/*
 * Lets an HTTPS request be measured while keeping the HttpsURLConnection type callers expect. TLS
 * queries and settings go straight to the wrapped connection. Every HTTP call goes to an inner
 * MetricsConnection built over that same wrapped connection, so the one underlying request is both
 * measured and configured. Because the metric lives in the inner object, the order of calls and
 * the reporting follow MetricsConnection's rules.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * The HTTPS form of MetricsConnection: HTTP calls go through a MetricsConnection over the same
 * connection, which measures them, and the TLS calls go to the connection itself.
 */
public class MetricsHttpsConnection extends HttpsURLConnection {
    private final HttpsURLConnection delegate;
    /**
     * Wraps the same delegate as this object and holds the only RequestMetric for the request.
     */
    private final MetricsConnection inner;

    public MetricsHttpsConnection(URL url, HttpsURLConnection delegate, IxmelorManager sdk) {
        super(url);
        this.delegate = delegate;
        // The inner connection sees the URL's https protocol, so its metric is marked as https.
        this.inner = new MetricsConnection(url, delegate, sdk);
    }

    @Override
    public String getCipherSuite() {
        // TLS details are read from the wrapped connection directly, since MetricsConnection, a
        // plain HttpURLConnection, has no such methods; HttpsURLConnection throws
        // IllegalStateException here until the connection is established.
        return delegate.getCipherSuite();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return delegate.getLocalCertificates();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        return delegate.getServerCertificates();
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return delegate.getPeerPrincipal();
    }

    @Override
    public Principal getLocalPrincipal() {
        return delegate.getLocalPrincipal();
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier verifier) {
        // The hostname verifier and socket factory are set on the wrapped connection, because it
        // is the one that performs the handshake.
        delegate.setHostnameVerifier(verifier);
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return delegate.getHostnameVerifier();
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory factory) {
        delegate.setSSLSocketFactory(factory);
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        return delegate.getSSLSocketFactory();
    }

    @Override
    public void connect() throws IOException {
        // Opening goes through inner, so the metric's start is marked there.
        inner.connect();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // The request body is written through inner, so it goes to the same metric.
        return inner.getOutputStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        // Status and body reads go through inner, which records the first byte and counts response
        // bytes; calling the delegate here directly would leave the metric without them.
        return inner.getResponseCode();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return inner.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        // The error stream also comes back wrapped, so error bodies are counted too.
        return inner.getErrorStream();
    }

    @Override
    public void disconnect() {
        // Disconnecting through inner reports the metric before the wrapped connection is
        // released.
        inner.disconnect();
    }

    @Override
    public String getResponseMessage() throws IOException {
        // From here on, inner only forwards to the wrapped connection; going through it anyway
        // keeps a single path for every HTTP call.
        return inner.getResponseMessage();
    }

    @Override
    public boolean usingProxy() {
        return inner.usingProxy();
    }

    @Override
    public void setRequestMethod(String method) throws java.net.ProtocolException {
        inner.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return inner.getRequestMethod();
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        inner.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return inner.getInstanceFollowRedirects();
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        inner.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        inner.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        inner.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public String getHeaderField(String name) {
        return inner.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        return inner.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return inner.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return inner.getHeaderFields();
    }

    @Override
    public int getHeaderFieldInt(String name, int defaultValue) {
        return inner.getHeaderFieldInt(name, defaultValue);
    }

    @Override
    public long getHeaderFieldLong(String name, long defaultValue) {
        return inner.getHeaderFieldLong(name, defaultValue);
    }

    @Override
    public long getHeaderFieldDate(String name, long defaultValue) {
        return inner.getHeaderFieldDate(name, defaultValue);
    }

    @Override
    public int getContentLength() {
        return inner.getContentLength();
    }

    @Override
    public long getContentLengthLong() {
        return inner.getContentLengthLong();
    }

    @Override
    public String getContentType() {
        return inner.getContentType();
    }

    @Override
    public String getContentEncoding() {
        return inner.getContentEncoding();
    }

    @Override
    public long getExpiration() {
        return inner.getExpiration();
    }

    @Override
    public long getDate() {
        return inner.getDate();
    }

    @Override
    public long getLastModified() {
        return inner.getLastModified();
    }

    @Override
    public Object getContent() throws IOException {
        return inner.getContent();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Object getContent(Class[] classes) throws IOException {
        return inner.getContent(classes);
    }

    @Override
    public Permission getPermission() throws IOException {
        return inner.getPermission();
    }

    @Override
    public URL getURL() {
        return inner.getURL();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        inner.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return inner.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        inner.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return inner.getReadTimeout();
    }

    @Override
    public void setDoInput(boolean doInput) {
        inner.setDoInput(doInput);
    }

    @Override
    public boolean getDoInput() {
        return inner.getDoInput();
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        inner.setDoOutput(doOutput);
    }

    @Override
    public boolean getDoOutput() {
        return inner.getDoOutput();
    }

    @Override
    public void setAllowUserInteraction(boolean allowUserInteraction) {
        inner.setAllowUserInteraction(allowUserInteraction);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return inner.getAllowUserInteraction();
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        inner.setUseCaches(useCaches);
    }

    @Override
    public boolean getUseCaches() {
        return inner.getUseCaches();
    }

    @Override
    public void setIfModifiedSince(long ifModifiedSince) {
        inner.setIfModifiedSince(ifModifiedSince);
    }

    @Override
    public long getIfModifiedSince() {
        return inner.getIfModifiedSince();
    }

    @Override
    public void setDefaultUseCaches(boolean defaultUseCaches) {
        inner.setDefaultUseCaches(defaultUseCaches);
    }

    @Override
    public boolean getDefaultUseCaches() {
        return inner.getDefaultUseCaches();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        inner.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        inner.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return inner.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return inner.getRequestProperties();
    }

    @Override
    public String toString() {
        // Shows the wrapped connection's text, reached by way of inner.
        return inner.toString();
    }
}
