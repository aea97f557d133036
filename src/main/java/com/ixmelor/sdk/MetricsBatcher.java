/*
 * Collects per-request network metrics as JSON objects in a pending array and uploads them in
 * batches. recordRequest builds entries from a Java-side RequestMetric, and recordCproxyMetric
 * builds them from the native proxy's arrays. Both use one field set and pass the entry to
 * enqueue, which stamps current details from NetworkMonitor. A batch goes to a StatsDispatchTask
 * on a single-thread executor when it reaches maxBatchSize after start(), or on each tick of the
 * FlushTask loop that start() begins.
 */
package com.ixmelor.sdk;

import android.os.Handler;
import android.os.HandlerThread;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetricsBatcher {
    public static final String TAG = MetricsBatcher.class.getSimpleName();

    /**
     * Set once by start(); until then the batch only grows, since the size-triggered flush in
     * enqueue is skipped.
     */
    private boolean started = false;

    Runnable flushTask;

    Handler handler;
    int flushIntervalMs;
    private int maxBatchSize;
    private String clientKey;
    private String appVersion;
    private NetworkMonitor networkState;

    private CProxyJNI cproxy;

    /**
     * Metrics waiting for upload. flush replaces this with a new array rather than clearing it,
     * because the old array now belongs to a StatsDispatchTask.
     */
    private JSONArray pending;

    private ExecutorService executor;

    public MetricsBatcher(int flushIntervalMs,
                          int maxBatchSize,
                          String clientKey,
                          String appVersion,
                          NetworkMonitor networkState,
                          CProxyJNI cproxy) {

        this.flushTask = new FlushTask(this);
        this.flushIntervalMs = flushIntervalMs;
        this.maxBatchSize = maxBatchSize;
        this.clientKey = clientKey;
        this.appVersion = appVersion;
        this.networkState = networkState;

        this.cproxy = cproxy;
        this.pending = new JSONArray();
    }

    /**
     * Drops the metric when the manager is not initialized. NetworkMonitor.refresh must have run
     * first, since networkSubtype.label is read here; a null there throws to the caller's catch
     * and the metric is lost. With maxBatchSize 50 and started true, the 50th queued metric
     * triggers an immediate flush.
     */
    private synchronized void enqueue(JSONObject metric) {

        if (!IxmelorManager.getInstance().initialized) {
            return;
        }

        ensureHandler();

        NetworkType type = networkState.networkType;
        String subType = networkState.networkSubtype.label;
        String ip = networkState.clientIp;
        boolean isFast = networkState.fastNetwork;

        try {
            metric.put("net_type", type.label);
            // Wi-Fi connections report the literal WIFI instead of a cellular subtype label.
            metric.put("net_sub_type", type == NetworkType.WIFI ? "WIFI" : subType);
            // The carrier name is URL-encoded, so a name such as "My Carrier" is stored as
            // My+Carrier.
            metric.put("net_op", URLEncoder.encode(networkState.operatorName, "UTF-8"));
            metric.put("is_fast", isFast);
            metric.put("clientip", ip);
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.error(TAG, "Failed to process request metrics", e);
            // An encoding failure drops the metric without adding it to pending.
            return;
        }

        pending.put(metric);

        if (pending.length() >= maxBatchSize && started) {
            flush();
        }
    }

    /**
     * Lazily creates both workers together: a HandlerThread whose Handler drives the periodic
     * flush, and a single-thread executor that runs uploads one at a time in submit order. If
     * either is null, both are recreated.
     */
    private void ensureHandler() {
        if (handler == null || executor == null) {
            HandlerThread thread = new HandlerThread("NMRequestStatsDispatcher");
            thread.start();
            handler = new Handler(thread.getLooper());
            executor = Executors.newSingleThreadExecutor();
        }

    }

    /**
     * Runs flushTask synchronously once, which flushes whatever built up before start and
     * schedules the next tick; started prevents a second loop, so repeated calls only recheck the
     * workers.
     */
    public final synchronized void start() {
        ensureHandler();

        if (!started) {
            flushTask.run();
            started = true;
        }
    }

    /**
     * Fields that only the native proxy can measure (DNS, connect, TLS and header sizes) are
     * written as 0, so both metric sources share one schema, and cproxy_metric false marks the
     * origin.
     */
    public final synchronized void recordRequest(RequestMetric metric) {
        try {
            JSONObject entry = new JSONObject();

            entry.put("cproxy_metric", false);
            entry.put("host", metric.host);
            entry.put("timestamp", metric.startTime);
            entry.put("method", metric.method);
            entry.put("flag", 0);
            entry.put("treqheader", 0);
            entry.put("tdns", 0);
            entry.put("tconnect", 0);
            // Time to first byte is measured from start and is 0 if no byte arrived: start 1000,
            // first byte 1150 and end 1400 give tttfb 150 and ttotal 400.
            entry.put("tttfb", metric.firstByteTime != 0 ? (metric.firstByteTime - metric.startTime) : 0);
            entry.put("tcontent", 0);
            entry.put("treqbody", 0);
            entry.put("ttotal", metric.endTime - metric.startTime);
            entry.put("inbytes", metric.responseBytes);
            entry.put("outbytes", metric.requestBytes);
            entry.put("header_in_size", 0);
            entry.put("body_in_size", metric.responseBytes);
            entry.put("header_out_size", 0);
            entry.put("body_out_size", metric.requestBytes);
            entry.put("nm_status", 0);
            entry.put("sdk_error_code", metric.errorCode);
            entry.put("error_sys", 0);
            entry.put("error_aux", 0);
            entry.put("error_timeout", 0);
            entry.put("rc_client", metric.responseCode);
            entry.put("rc_server", 0);
            entry.put("ssl_status", 0);
            entry.put("ssl_aux", 0);
            entry.put("ssl_version", 0);
            entry.put("ssl_cipher", 0);
            entry.put("ssl_tm_total", 0);
            entry.put("ssl_req_count", 0);
            entry.put("ssl_tm_start", 0);
            entry.put("ssl_tm_nego", 0);
            entry.put("ssl_tm_ttfb", 0);
            entry.put("ssl_tm_ttlb", 0);
            entry.put("ssl_tr_data_inb", 0);
            entry.put("ssl_tr_data_outb", 0);
            entry.put("ssl_alpn", "");

            entry.put("metric_source", metric.metricSource);
            entry.put("req_type", metric.reqType);
            entry.put("https", metric.https);
            entry.put("path", metric.path);

            enqueue(entry);

        } catch (JSONException e) {
            Log.error(TAG, "Failed to process request metrics", e);
        } catch (Exception ex) {
            Log.error(TAG, "Failed to process request metrics", ex);
        }
    }

    /**
     * Tags every metric still pending with "old:new", for example pop-a:pop-b. Metrics already
     * flushed are not touched, and a JSON error silently stops tagging the rest.
     */
    public final synchronized void setPopChange(String oldPop, String newPop) {
        try {
            String pc = oldPop + ":" + newPop;
            for (int i = 0; i < pending.length(); ++i) {
                JSONObject m = pending.getJSONObject(i);
                m.put("pop_change", pc);
            }
        } catch (JSONException ex) {

        }
    }

    /**
     * The arrays are read by fixed index, so timing needs 9 entries, bytes 8, network 6 and ssl
     * 12. A shorter array throws, the error is logged and the metric is dropped.
     */
    public final synchronized void recordCproxyMetric(String host,
                                                      String path,
                                                      int method,
                                                      int flag,
                                                      long[] timing,
                                                      long[] bytes,
                                                      long[] network,
                                                      long[] ssl,
                                                      String metric) {

        try {
            JSONObject entry = new JSONObject();

            // Extra fields from the metric string are copied first, so any fixed field below with
            // the same name overwrites them; text that is not a JSON object drops the whole
            // metric.
            JSONObject additional = new JSONObject(metric.trim());

            Iterator<String> keys = additional.keys();
            while (keys.hasNext())  {
                String key = keys.next();
                Object value = additional.get(key);
                if (value != null) {
                    entry.put(key, value);
                }
            }

            entry.put("cproxy_metric", true);
            entry.put("host", host);
            entry.put("timestamp", timing[0]);

            entry.put("method", method);
            entry.put("flag", flag);
            entry.put("treqheader", timing[1]);
            entry.put("tdns", timing[2]);
            entry.put("tconnect", timing[3]);
            // Time to first byte is the sum of two timing slots: 40 and 110 give 150.
            entry.put("tttfb", timing[4] + timing[5]);
            entry.put("tcontent", timing[6]);
            entry.put("treqbody", timing[7]);
            entry.put("ttotal", timing[8]);
            // Totals add the header and body slots: bytes[6]=300 and bytes[7]=1200 give inbytes
            // 1500.
            entry.put("inbytes", bytes[6] + bytes[7]);
            entry.put("outbytes", bytes[4] + bytes[5]);
            entry.put("header_in_size", bytes[6]);
            entry.put("body_in_size", bytes[7]);
            entry.put("header_out_size", bytes[4]);
            entry.put("body_out_size", bytes[5]);
            entry.put("nm_status", network[0]);
            entry.put("error_sys", network[1]);
            entry.put("error_aux", network[2]);
            entry.put("error_timeout", network[3]);
            entry.put("rc_client", network[4]);
            entry.put("rc_server", network[5]);
            entry.put("ssl_status", ssl[0]);
            entry.put("ssl_aux", ssl[1]);
            entry.put("ssl_version", ssl[2]);
            entry.put("ssl_cipher", ssl[3]);
            entry.put("ssl_tm_total", ssl[4]);
            entry.put("ssl_req_count", ssl[5]);
            entry.put("ssl_tm_start", ssl[6]);
            entry.put("ssl_tm_nego", ssl[7]);
            entry.put("ssl_tm_ttfb", ssl[8]);
            entry.put("ssl_tm_ttlb", ssl[9]);
            entry.put("ssl_tr_data_inb", ssl[10]);
            entry.put("ssl_tr_data_outb", ssl[11]);
            entry.put("path", path);

            enqueue(entry);
        } catch (JSONException e) {
            Log.error(TAG, "Failed to process request metrics", e);
        } catch (Exception ex) {
            Log.error(TAG, "Failed to process request metrics", ex);
        }
    }

    /**
     * Does nothing when pending is empty. Otherwise it captures the current device, network and
     * proxy settings into the upload task, with passthru true when acceleration is off. It relies
     * on executor, which enqueue and start create.
     */
    public final synchronized void flush() {
        if (pending.length() > 0) {
            StatsDispatchTask task = new StatsDispatchTask(pending,
                    clientKey,
                    appVersion,
                    AppInfo.getDeviceId(),
                    AppInfo.getModel(),
                    AppInfo.getOsVersion(),
                    networkState.clientIp,
                    !cproxy.isAccelerationEnabled(),
                    IxmelorManager.getInstance().config.tlsWarmUp,
                    cproxy.tlsMaxSpareConnections);

            this.executor.submit(task);
            pending = new JSONArray();
        }
    }
}
