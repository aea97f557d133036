/*
 * Sends a one-shot initialization timing report. Once callers have set the three timing fields,
 * run builds a JSON object from them, from the NetworkMonitor's current state and from device and
 * app details. It then posts that object gzip-compressed over HTTPS, with an Authorization header,
 * to the stats URL. A failure in building the JSON, encoding, connecting or anywhere else ends run
 * quietly, and nothing is retried.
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

import org.json.JSONException;
import org.json.JSONObject;

public class InitializationStatsTask implements Runnable {
  private static final String tag = InitializationStatsTask.class.getSimpleName();

  private String clientKey;
  private String appVersion;
  private NetworkMonitor info;
  /**
   * porTime, cpTime and tTime start at zero, and each must be set above zero before run, or run
   * sends nothing.
   */
  public long porTime;
  long cpTime;
  public long tTime;
  private boolean passthru;

  public InitializationStatsTask(String key, String appVersion, NetworkMonitor info) {
    this.clientKey = key;
    this.appVersion = appVersion;
    this.info = info;
  }

  @Override
  public void run() {
    try {

      // only report once all timings have been recorded
      if ((this.cpTime > 0) && (this.porTime > 0) && (this.tTime > 0)) {

        NetworkType netType = info.networkType;
        String netSubType = info.networkSubtype.label;
        boolean isFast = info.fastNetwork;

        JSONObject json = new JSONObject();

        try {
          json.put("timestamp", Clock.now());
          json.put("por_time", porTime);
          json.put("cp_time", cpTime);
          json.put("t_time", tTime);
          json.put("net_type", netType.code);
          // On Wi-Fi the literal WIFI is sent in place of the monitor's subtype label.
          json.put("net_sub_type", netType == NetworkType.WIFI ? "WIFI" : netSubType);
          // Operator name and model are URL-encoded before going into the JSON; an encoding
          // failure abandons the report.
          json.put("net_op", URLEncoder.encode(info.operatorName, "UTF-8"));
          json.put("is_fast", isFast ? "1" : "0");
          json.put("clientkey", this.clientKey);
          json.put("os", HttpUtils.getOsName());
          json.put("os_ver", Integer.toString(AppInfo.getOsVersion()));
          json.put("app_ver", this.appVersion);
          json.put("sdk_ver", Ixmelor.VERSION);
          json.put("model", URLEncoder.encode(AppInfo.getModel(), "UTF-8"));
          json.put("device_id", AppInfo.getDeviceId());
          json.put("passthru", this.passthru);

        } catch (JSONException ex) {
          // too bad we didn't succeed
          return;
        } catch (UnsupportedEncodingException ex) {
          // too bad we didn't succeed
          return;
        }

        HttpsURLConnection urlConnection = null;

        try {

          // building URL
          URL url = new URL(HttpUtils.getStatsUrl());

          String auth = AuthHeaders.getAuthorization();

          // The cast needs an https stats URL; a plain http URL throws ClassCastException, which
          // the outer catch absorbs.
          urlConnection = (HttpsURLConnection) url.openConnection();

          urlConnection.setUseCaches(false);

          urlConnection.setRequestProperty("Authorization", auth);
          urlConnection.setRequestProperty("Content-Type", "application/json");
          urlConnection.setRequestProperty("Content-Encoding", "gzip");
          urlConnection.setRequestMethod("POST");
          urlConnection.setDoOutput(true);

          // send data
          OutputStream out = urlConnection.getOutputStream();
          // gos is closed before out so the gzip trailer is written into the body; the bytes come
          // from the platform default charset.
          GZIPOutputStream gos = new GZIPOutputStream(out);
          gos.write(json.toString().getBytes());
          gos.close();
          out.close();

          // read response; any code other than 200 or 204 only means the report is lost
          urlConnection.getResponseCode();

        } catch (IOException e) {
          // the report is dropped
        } finally {
          // disconnect runs on both success and failure, after the response code is read or an
          // error occurs.
          if (urlConnection != null) {
            urlConnection.disconnect();
          }
        }
      }
    } catch (Exception ex) {
      // the report is dropped
    }
  }

}
