/*
 * Collects timing, size and outcome for one HTTP request made on the SDK's proxy path, then
 * reports it once to MetricsBatcher. Each mark method keeps only its first timestamp, and byte
 * counts add up across calls. markFirstByte asks the native proxy how a new connection was routed.
 * setErrorCode maps exception classes to numeric codes through two static tables filled in the
 * static initializer.
 */
package com.ixmelor.sdk;

import android.nfc.TagLostException;
import android.util.Base64DataException;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.CharConversionException;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InvalidClassException;
import java.io.InvalidObjectException;
import java.io.NotActiveException;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.io.SyncFailedException;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.io.WriteAbortedException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileLockInterruptionException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.jar.JarException;
import java.util.zip.ZipException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.conn.ConnectTimeoutException;

public class RequestMetric {
    private static final String TAG = RequestMetric.class.getSimpleName();
    private static final HashMap UNUSED_CODES = new HashMap();
    /**
     * Lookup tables from exception class to code: IO errors in the 100s, and connection and
     * protocol errors in the 200s.
     */
    private static final HashMap IO_ERROR_CODES = new HashMap();
    private static final HashMap HTTP_ERROR_CODES = new HashMap();

    String url = null;
    String host = null;
    int port = 80;
    String path = null;
    /**
     * Holds the connection value chosen in markFirstByte, not an HTTP verb.
     */
    int method = 0;
    /**
     * 1 for plain HTTP; markFirstByte sets 2 for HTTPS on a new connection and 3 for HTTPS on a
     * reused one.
     */
    int reqType = 1;
    int responseCode = 0;
    int errorCode = 0;

    /**
     * Timestamps are epoch milliseconds; 0 means the phase has not been marked yet.
     */
    long startTime = 0;
    long sendTime = 0;
    long firstByteTime = 0;
    long endTime = 0;

    long requestBytes = 0;
    long responseBytes = 0;
    int metricSource = 0;

    public boolean https = false;

    private final IxmelorManager sdk;

    public RequestMetric(IxmelorManager sdk, int metricSource) {
        this.sdk = sdk;
        this.metricSource = metricSource;
    }

    public static boolean isTrackable(URL u) {
        return u != null && (u.getHost() == null || !u.getHost().equals("127.0.0.1")) &&
                IxmelorManager.getInstance().initialized &&
                IxmelorProxySelector.isUsingProxy(u);
    }

    public final void markStart() {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Only the first call has any effect. A reused (non-zero) connection value is kept as given.
     * For a new one the value comes from the native proxy: 0 if it has not started, -2 if its
     * library is not loaded, otherwise its lookup for this host. Example: HTTPS on a new
     * connection with the proxy running gives reqType 2 and method set to the lookup result.
     */
    public final void markFirstByte(int responseCode, int connectionReused) {
        try {
            if (firstByteTime == 0) {
                firstByteTime = System.currentTimeMillis();
                this.responseCode = responseCode;

                if (connectionReused == 0) {
                    // New connection: ask the native proxy how the request was sent
                    CProxyJNI cproxy = sdk.cProxy;
                    if (!cproxy.started) {
                        connectionReused = 0;
                    } else if (!CProxyJNI.nativeLoaded) {
                        connectionReused = -2;
                    } else {
                        // setUrl must have run, because host is passed to the native lookup.
                        connectionReused = CProxyJNI.getValueByString(1, host);
                    }
                    reqType = https ? 2 : 1;
                } else {
                    reqType = https ? 3 : 1;
                }
                method = connectionReused;
            }
        } catch (Exception ex) {
            // metric collection errors are ignored
        }
    }

    public final void addRequestBytes(long size) {
        requestBytes += size;
    }

    /**
     * Looks up the exception's exact runtime class, not its superclasses. SSLHandshakeException
     * gives 214 and UnknownHostException gives 120, while a plain IOException or any non-IO
     * exception gives -1.
     */
    public final void setErrorCode(Exception ex) {
        // the more specific exceptions are looked up first
        if (ex instanceof IOException) {
            if (HTTP_ERROR_CODES.containsKey(ex.getClass())) {
                errorCode = (int) HTTP_ERROR_CODES.get(ex.getClass());
            } else if (IO_ERROR_CODES.containsKey(ex.getClass())) {
                errorCode = (int) IO_ERROR_CODES.get(ex.getClass());
            } else {
                errorCode = -1;
            }
        } else {
            errorCode = -1;
        }
    }

    /**
     * A null URL leaves every field unchanged. URL.getPath() excludes the query string and is
     * empty rather than null when the URL has no path.
     */
    public final void setUrl(URL u) {
        if (u != null) {
            url = u.toString();
            host = u.getHost();
            path = u.getPath();
            port = u.getPort();
        }
    }

    public final void markSent() {
        if (sendTime == 0) {
            sendTime = System.currentTimeMillis();
        }
    }

    public final void addResponseBytes(long size) {
        responseBytes += size;
    }

    /**
     * Reports at most once, because endTime doubles as the sent marker. setUrl must have run
     * first, or nothing is reported.
     */
    public final void report() {
        try {
            if (endTime == 0 && url != null) {

                // Returns before endTime is set, so a keepalive metric also stays unreported on
                // every later call.
                if (path.contains("_ixmelor_/_keepalive_")) {
                    // keepalive requests are not reported
                    return;
                }

                endTime = System.currentTimeMillis();

                // A null dispatcher skips the upload, but endTime is already set, so the metric is
                // not tried again.
                MetricsBatcher dispatcher = sdk.dispatcher;
                if (dispatcher != null) {
                    dispatcher.recordRequest(this);
                }
            }
        } catch (Exception ex) {
            // metric collection errors are ignored
        }
    }

    static {
        // A failure while filling the tables is swallowed and leaves the later entries out, so
        // those exceptions fall back to -1.
        try {
            IO_ERROR_CODES.put(Base64DataException.class, 100);
            IO_ERROR_CODES.put(CharConversionException.class, 101);
            IO_ERROR_CODES.put(CharacterCodingException.class, 102);
            IO_ERROR_CODES.put(ClosedChannelException.class, 103);
            IO_ERROR_CODES.put(EOFException.class, 104);
            IO_ERROR_CODES.put(FileLockInterruptionException.class, 105);
            IO_ERROR_CODES.put(FileNotFoundException.class, 106);
            IO_ERROR_CODES.put(HttpRetryException.class, 107);
            IO_ERROR_CODES.put(InterruptedIOException.class, 108);
            IO_ERROR_CODES.put(InvalidPropertiesFormatException.class, 109);
            IO_ERROR_CODES.put(MalformedURLException.class, 110);
            IO_ERROR_CODES.put(MalformedURLException.class, 111);
            IO_ERROR_CODES.put(ObjectStreamException.class, 112);
            IO_ERROR_CODES.put(ProtocolException.class, 113);
            IO_ERROR_CODES.put(SSLException.class, 115);
            IO_ERROR_CODES.put(SocketException.class, 116);
            IO_ERROR_CODES.put(SyncFailedException.class, 117);
            IO_ERROR_CODES.put(TagLostException.class, 118);
            IO_ERROR_CODES.put(UTFDataFormatException.class, 119);
            IO_ERROR_CODES.put(UnknownHostException.class, 120);
            IO_ERROR_CODES.put(UnknownServiceException.class, 121);
            IO_ERROR_CODES.put(UnsupportedEncodingException.class, 122);
            IO_ERROR_CODES.put(ZipException.class, 123);

            HTTP_ERROR_CODES.put(AsynchronousCloseException.class, 200);
            HTTP_ERROR_CODES.put(BindException.class, 201);
            HTTP_ERROR_CODES.put(ClosedByInterruptException.class, 202);
            HTTP_ERROR_CODES.put(ConnectException.class, 203);
            HTTP_ERROR_CODES.put(ConnectTimeoutException.class, 204);
            HTTP_ERROR_CODES.put(InvalidClassException.class, 205);
            HTTP_ERROR_CODES.put(InvalidObjectException.class, 206);
            HTTP_ERROR_CODES.put(JarException.class, 207);
            HTTP_ERROR_CODES.put(MalformedInputException.class, 208);
            HTTP_ERROR_CODES.put(NoRouteToHostException.class, 209);
            HTTP_ERROR_CODES.put(NotActiveException.class, 210);
            HTTP_ERROR_CODES.put(NotSerializableException.class, 211);
            HTTP_ERROR_CODES.put(OptionalDataException.class, 212);
            HTTP_ERROR_CODES.put(PortUnreachableException.class, 213);
            HTTP_ERROR_CODES.put(SSLHandshakeException.class, 214);
            HTTP_ERROR_CODES.put(SSLKeyException.class, 215);
            HTTP_ERROR_CODES.put(SSLPeerUnverifiedException.class, 216);
            HTTP_ERROR_CODES.put(SSLProtocolException.class, 217);
            HTTP_ERROR_CODES.put(SocketTimeoutException.class, 218);
            HTTP_ERROR_CODES.put(StreamCorruptedException.class, 219);
            HTTP_ERROR_CODES.put(UnmappableCharacterException.class, 220);
            HTTP_ERROR_CODES.put(WriteAbortedException.class, 221);
        } catch (Exception ex) {
        }
    }
}
