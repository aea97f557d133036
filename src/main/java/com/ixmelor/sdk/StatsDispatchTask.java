/*
 * Uploads one batch of request metrics to the stats endpoint. run() wraps the array with client,
 * app, device and proxy settings in a JSON payload, gzips it, and POSTs it over HTTPS with an
 * Authorization header. It runs on MetricsBatcher's single-thread executor and sends only once;
 * every failure drops the batch with no retry.
 */
package com.ixmelor.sdk;

import com.ixmelor.api.Ixmelor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsDispatchTask implements Runnable {

    private static final String TAG = StatsDispatchTask.class.getSimpleName();
    private JSONArray stats;

    private String clientKey;
    private String appVersion;
    private String deviceId;
    private String clientIp;
    private String model;
    /**
     * True when the native proxy's acceleration is off.
     */
    private boolean passthru;
    private boolean tlsWarmup;
    private int osVersion;
    private int spareConn;

    public StatsDispatchTask(JSONArray stats,
                             String clientKey,
                             String appVersion,
                             String deviceId,
                             String model,
                             int osVersion,
                             String clientIp,
                             boolean passthru,
                             boolean tlsWarmup,
                             int spareConn) {

        this.stats = stats;
        this.clientKey = clientKey;
        this.appVersion = appVersion;
        this.clientIp = clientIp;
        this.deviceId = deviceId;
        this.model = model;
        this.osVersion = osVersion;
        this.passthru = passthru;
        this.tlsWarmup = tlsWarmup;
        this.spareConn = spareConn;
    }

    public void run() {
        // An empty or null batch makes no request.
        if (stats == null || stats.length() == 0)
            return;

        JSONObject payload = new JSONObject();

        try {
            payload.put("requests", stats);
            payload.put("clientkey", clientKey);
            payload.put("os", HttpUtils.getOsName());
            // The OS version is sent as a string, so 33 becomes "33".
            payload.put("os_ver", Integer.toString(osVersion));
            // The model is URL-encoded, so "Pixel 7" is sent as Pixel+7.
            payload.put("model", URLEncoder.encode(model, "UTF-8"));
            payload.put("app_ver", appVersion);
            payload.put("sdk_ver", Ixmelor.VERSION);
            payload.put("device_id", deviceId);
            payload.put("clientip", clientIp);
            payload.put("passthru", passthru);
            payload.put("tls_warmup", tlsWarmup);
            payload.put("spare_conn", spareConn);
        } catch (JSONException | UnsupportedEncodingException e) {
            // A payload that cannot be built is dropped before any connection opens.
            return;
        }

        HttpsURLConnection conn = null;

        try {
            URL statsUrl = new URL(HttpUtils.getStatsUrl());
            String auth = AuthHeaders.getAuthorization();
            conn = (HttpsURLConnection) statsUrl.openConnection();
            conn.setUseCaches(false);
            conn.setRequestProperty("Authorization", auth);
            conn.setRequestProperty("Content-Type", "application/json");
            // Matches the body below, which goes through GZIPOutputStream rather than being sent
            // as plain JSON.
            conn.setRequestProperty("Content-Encoding", "gzip");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            GZIPOutputStream outputStream = new GZIPOutputStream(os);
            outputStream.write(payload.toString().getBytes());
            // Closing the gzip stream writes its trailer, which completes the body before the
            // response is requested.
            outputStream.close();
            os.close();

            // 200 and 204 count as success; for any other code only the message is read, and
            // nothing is retried.
            int code = conn.getResponseCode();
            if (code != 200 && code != 204) {
                conn.getResponseMessage();
            }
        } catch (IOException ioe) {
            // failed uploads are dropped
        } catch (Exception ex)  {
            // the batch is dropped
        } finally {
            // Disconnects on success and on failure alike once a connection has been opened.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
