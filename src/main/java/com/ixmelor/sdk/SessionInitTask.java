/*
 * Fetches the SDK session configuration by POSTing form-encoded device, app and network fields to
 * the init URL and parsing the JSON reply into an SdkConfig. Caller-supplied init properties are
 * sent first, and any key in the reserved set is skipped, so they cannot stand in for the fields
 * the task adds itself. The task also records the request duration in the stats timer by storing
 * the negated start time in porTime while the request runs. Without a 200 reply, with malformed
 * JSON or with a config that fails to load, no config is returned.
 */
package com.ixmelor.sdk;

import android.net.Uri;

import com.ixmelor.api.Ixmelor;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionInitTask implements Callable {
    public static final String TAG = SessionInitTask.class.getSimpleName();
    /**
     * Names of the fields that requestSessionConfig sets itself. Init properties with these keys
     * are dropped rather than sent twice.
     */
    private static HashSet reservedKeys = new HashSet();
    private String appVersion;
    private boolean fastNetwork;
    private JSONObject initProperties;
    private String model;
    private String networkOperator;
    private String packageName;
    private String platform;
    private SdkConfig sessionConfig;
    private String deviceId;
    private int osVersion;
    private NetworkType networkType;
    private NetworkSubType networkSubType;
    private String clientKey;
    private String clientLocalIp;
    private boolean active = true;
    private final Runnable onComplete = null;
    private InitializationStatsTask timer;

    static {
        reservedKeys.add("AppVersion");
        reservedKeys.add("PackageName");
        reservedKeys.add("Platform");
        reservedKeys.add("ClientKey");
        reservedKeys.add("DeviceID");
        reservedKeys.add("Model");
        reservedKeys.add("OSVersion");
        reservedKeys.add("NetworkType");
        reservedKeys.add("NetworkSubType");
        reservedKeys.add("NetworkOperator");
        reservedKeys.add("SDKVersion");
        reservedKeys.add("IsFastNetwork");
        reservedKeys.add("ClientLocalIP");
    }

    public SessionInitTask(JSONObject initProperties, InitializationStatsTask timer, String clientKey, String appVersion, String packageName, String platform, String deviceId, String model, int osVersion, NetworkType networkType, NetworkSubType networkSubType, String networkOperator, boolean fastNetwork, String clientLocalIp) {
        this.initProperties = initProperties;
        this.timer = timer;
        this.clientKey = clientKey;
        this.appVersion = appVersion;
        this.packageName = packageName;
        this.platform = platform;
        this.deviceId = deviceId;
        this.model = model;
        this.osVersion = osVersion;
        this.networkType = networkType;
        this.networkSubType = networkSubType;
        this.networkOperator = networkOperator;
        this.fastNetwork = fastNetwork;
        this.clientLocalIp = clientLocalIp;
    }

    @Override // java.util.concurrent.Callable
    public Object call() {
        // Runs the whole request on the calling thread and returns an SdkConfig or null.
        return requestSessionConfig();
    }

    private SdkConfig requestSessionConfig() {
        HttpsURLConnection urlConnection = null;
        SdkConfig sdkConfig = null;
        if (this.active) {
            // A negative value marks the start time until the request finishes
            if (this.timer != null) {
                this.timer.porTime = Clock.now() * (-1);
            }
            try {
                String authHeaderStr = AuthHeaders.getAuthorization();
                urlConnection = (HttpsURLConnection) new URL(HttpUtils.getInitUrl()).openConnection();
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("Authorization", authHeaderStr);
                // Both limits are 10 seconds. A timeout raises an IOException, which is caught
                // below, so the task ends without a config.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                Uri.Builder builder = new Uri.Builder();
                // The labelled block lets break request skip the rest of the request while still
                // reaching the disconnect and timing steps below.
                request:
                if (this.active) {
                    if (this.initProperties != null) {
                        Iterator<String> initPropKeys = this.initProperties.keys();
                        while (initPropKeys.hasNext()) {
                            String key = initPropKeys.next();
                            try {
                                // A value that cannot be read as a string aborts the whole
                                // request, not only this key, and no POST is sent.
                                String val = this.initProperties.getString(key);
                                if (!reservedKeys.contains(key)) {
                                    builder.appendQueryParameter(key, val);
                                }
                            } catch (JSONException e) {
                                Log.error(TAG, "Invalid init property: " + key);
                                break request;
                            }
                        }
                    }
                    builder.appendQueryParameter("AppVersion", this.appVersion).appendQueryParameter("PackageName", this.packageName).appendQueryParameter("Platform", this.platform);
                    // On Wi-Fi the NetworkSubType field carries the literal WIFI; otherwise it
                    // carries the subtype's string form.
                    String networkStr = this.networkType == NetworkType.WIFI ? "WIFI" : this.networkSubType.toString();
                    builder.appendQueryParameter("ClientKey", this.clientKey).appendQueryParameter("DeviceID", this.deviceId).appendQueryParameter("Model", this.model).appendQueryParameter("OSVersion", Integer.toString(this.osVersion)).appendQueryParameter("NetworkType", this.networkType.toString()).appendQueryParameter("NetworkSubType", networkStr).appendQueryParameter("NetworkOperator", this.networkOperator).appendQueryParameter("SDKVersion", Ixmelor.VERSION).appendQueryParameter("IsFastNetwork", this.fastNetwork ? "1" : "0").appendQueryParameter("ClientLocalIP", this.clientLocalIp);
                    // The builder yields percent-encoded key=value pairs joined by &; for example,
                    // a value "a b" is sent as a%20b.
                    String query = builder.build().getEncodedQuery();
                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    // getResponseCode completes the request and blocks until the status arrives or
                    // the read timeout fires.
                    int responseCode = urlConnection.getResponseCode();
                    if (responseCode == 200) {
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        String responseStr = HttpUtils.readStream(in);
                        try {
                            JSONObject configObject = new JSONObject(responseStr);
                            if (this.active) {
                                this.sessionConfig = new SdkConfig(configObject);
                                // A config that failed to load from the JSON is discarded, so the
                                // caller gets null.
                                if (!this.sessionConfig.loaded) {
                                    this.sessionConfig = null;
                                    break request;
                                }
                                // A config with the proxy disabled is kept and returned; the break
                                // only leaves the block early.
                                if (!this.sessionConfig.proxyEnabled) {
                                    break request;
                                }
                            }
                            in.close();
                        } catch (JSONException e2) {
                            // malformed JSON gives no config
                        }
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (IOException e3) {
                // A network failure ends the request quietly, and the timing and return steps
                // below still run.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (Throwable th) {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                // Other throwables are rethrown after the connection is released, so the timer
                // keeps its negative start value.
                throw th;
            }
            if (this.active) {
                // Turn the stored negative start time into the elapsed duration
                if (this.timer != null) {
                    // A non-negative value means no start mark is pending, and -1 flags that no
                    // duration was measured.
                    if (this.timer.porTime >= 0) {
                        this.timer.porTime = -1;
                    } else {
                        // Adding the negated start gives the elapsed time: a start of 1000 and a
                        // now of 1350 give 1350 + (-1000) = 350.
                        this.timer.porTime = Clock.now() + this.timer.porTime;
                    }
                }
                if (this.onComplete != null) {
                    this.onComplete.run();
                }
                sdkConfig = this.sessionConfig;
            }
        }
        return sdkConfig;
    }
}
