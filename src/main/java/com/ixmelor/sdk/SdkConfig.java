/*
 * Serializable settings parsed from the server's JSON response, with defaults for fields left
 * unset. Parsing stops at the first missing required key, so loaded is true only when all required
 * keys parsed; fields set before that keep their values. Durations arrive in seconds and are
 * stored in ms, while epochTime stays in seconds. IxmelorManager writes instances to the cache
 * file and reads them back, and uses cacheWritten to recognize a cached copy.
 */
package com.ixmelor.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkConfig implements Serializable{
    public static final String TAG = SdkConfig.class.getSimpleName();
    public boolean loaded = false;
    public boolean proxyEnabled = false;
    public boolean passthrough = false;
    public boolean keepAlive = true;
    public boolean dnsCache = true;
    public boolean metricCallback = true;
    public boolean useNp2StreamFastConnect = false;
    boolean hibernateMode = false;
    long hibernateFrequency = 24*60*60*1000; //Set default to 24 hours
    int metricFrequency = 10*1000; //Set default to 10 secs
    int metricBatchSize = 100; //Set default to 100 metrics
    int healthCheckFrequency = 3000;
    /**
     * Negative means caching is off; otherwise EnableCachingResponse seconds in ms.
     */
    int cachingResponseMillis = -1;
    /**
     * Seconds since the epoch; -1 until parsed.
     */
    long epochTime = -1;
    public int tlsMaxSpareConnections = -1;

    String[] nProxyList = new String[0];
    int listMode = ProxyListMode.NONE;
    List hostList = new ArrayList<>();
    List blacklistMobile = new ArrayList<>();
    List blacklistWifi = new ArrayList<>();
    /**
     * Set just before serialization, so copies read from the cache carry true.
     */
    boolean cacheWritten = false;
    public boolean disableIxmelorRequestHeader = true;
    /**
     * -1 skips the acceleration lock in startCProxy.
     */
    public int acceleratedConfigGeneration = -1;
    public boolean tlsWarmUp = false;
    public String clientIp = "";

    String[] tlsProxyList = new String[0];
    public String[] tlsHosts = new String[0];
    public int tlsConfigGeneration = 1;

    /**
     * Null when ActualPOP is absent.
     */
    String actualPop;

    public SdkConfig(JSONObject jsonResponse) {
        try {
            proxyEnabled = jsonResponse.getBoolean("IsProxyEnabled");
            passthrough = jsonResponse.getBoolean("IsPassthrough");
            keepAlive = jsonResponse.getBoolean("IsKeepAlive");
            dnsCache = jsonResponse.getBoolean("IsDNSCache");
            metricCallback = jsonResponse.getBoolean("IsMetricCallback");
            useNp2StreamFastConnect = jsonResponse.getBoolean("UseNP2StreamFastConnect");
            // Seconds to ms: 10 gives 10000.
            metricFrequency = jsonResponse.getInt("MetricFrequency") * 1000;
            metricBatchSize = jsonResponse.getInt("MetricBatchSize");
            healthCheckFrequency = jsonResponse.getInt("HealthCheckFrequency") * 1000;
            hibernateMode = jsonResponse.getBoolean("HibernateMode");
            // The long multiplier keeps large second counts in long range: 86400 gives 86400000.
            hibernateFrequency = jsonResponse.getInt("HibernateFrequency") * 1000L;
            tlsWarmUp = jsonResponse.optBoolean("EnableTLSWarmUp");
            // optInt yields 0 when the key is absent, and startCProxy ignores values that are not
            // positive.
            tlsMaxSpareConnections = jsonResponse.optInt("TLSMaxSpareConnections");
            JSONObject sessionInit = jsonResponse.getJSONObject("SessionInit");
            // An empty string splits into one empty entry, so the list length is 1, not 0.
            nProxyList = sessionInit.getString("NProxyList").split(",");
            epochTime = sessionInit.getLong("EpochTime");
            if (sessionInit.has("ClientIP")) {
                clientIp = sessionInit.getString("ClientIP");
            }
            // Only honoured when a client IP was received.
            if (jsonResponse.has("DisableIxmelorRequestHeader") && clientIp.length() > 0) {
                disableIxmelorRequestHeader = jsonResponse.getBoolean("DisableIxmelorRequestHeader");
            }
            if (sessionInit.has("TLSProxyList")) {
                String list = sessionInit.getString("TLSProxyList");
                if (list != null) {
                    tlsProxyList = list.split(",");
                }
            }
            if (sessionInit.has("TLSHosts")){
                String list = sessionInit.getString("TLSHosts");
                if (list != null){
                    tlsHosts = list.split(",");
                }
            }
            // A non-integer TLSConfigGeneration leaves it at 1 without failing the parse.
            try {
                tlsConfigGeneration = 1;
                if (sessionInit.has("TLSConfigGeneration")){
                    tlsConfigGeneration = sessionInit.getInt("TLSConfigGeneration");
                }
            } catch (JSONException ex){
            }
            if(sessionInit.has("AcceleratedConfigGeneration")) {
                acceleratedConfigGeneration = sessionInit.getInt("AcceleratedConfigGeneration");
            }
            // If ActualPOP is missing, EnableCachingResponse is not read and caching stays off; if
            // only EnableCachingResponse is missing, actualPop is kept.
            try {
                actualPop = jsonResponse.getString("ActualPOP");
                cachingResponseMillis = jsonResponse.getInt("EnableCachingResponse") * 1000;
            } catch (JSONException e) {
                cachingResponseMillis = -1;
            }
            JSONArray listHosts;
            // Whitelist wins over Blacklist. getJSONArray throws on a missing key, so a missing
            // Whitelist, or a missing Blacklist when Whitelist is empty, leaves the config
            // unloaded.
            if (jsonResponse.getJSONArray("Whitelist") != null && jsonResponse.getJSONArray("Whitelist").length() > 0) {
                listHosts = jsonResponse.getJSONArray("Whitelist");
                listMode = ProxyListMode.WHITELIST;
            } else if (jsonResponse.getJSONArray("Blacklist") != null && jsonResponse.getJSONArray("Blacklist").length() > 0) {
                listHosts = jsonResponse.getJSONArray("Blacklist");
                listMode = ProxyListMode.BLACKLIST;
            } else {
                listHosts = null;
                listMode = ProxyListMode.NONE;
            }

            if (listHosts != null) {
                for (int i = 0; i < listHosts.length(); i++) {
                    hostList.add(listHosts.getString(i));
                }
            }
            // Comma lists are trimmed and blank entries dropped: " a.com, ,b.com" gives [a.com,
            // b.com].
            String hosts = jsonResponse.optString("BlacklistMobile", "");
            String[] items = hosts.split(",");
            for (String item : items) {
                item = item.trim();
                if (!item.isEmpty()) {
                    blacklistMobile.add(item);
                }
            }
            hosts = jsonResponse.optString("BlacklistWifi", "");
            items = hosts.split(",");
            for (String item : items) {
                item = item.trim();
                if (!item.isEmpty()) {
                    blacklistWifi.add(item);
                }
            }

            // Reached only when every required key parsed.
            loaded = true;
        } catch (JSONException e) {
            // configuration stays unloaded
        }
    }
}
