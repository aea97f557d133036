/*
 * Covers how IxmelorProxySelector decides, per URI, whether to use the proxy, and how SdkConfig
 * parses the lists and flags behind that choice. selector builds a selector directly, without the
 * service, from a chosen list mode, host list, per-network blacklists and network type, with a
 * proxy on port 8080 and routing enabled. proxied reads the first proxy that select returns. Only
 * the first test starts the SDK and checks the lists its served config gives.
 */
package com.ixmelor.sdk;

import static com.ixmelor.StandIns.app;
import static com.ixmelor.StandIns.initialize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProxyRulesTest {
    private static final List<String> NONE = Collections.emptyList();

    private static IxmelorProxySelector selector(int mode, List<String> hosts, List<String> mobile, List<String> wifi, NetworkType network) {
        // The network type is written into the monitor directly, so no broadcast is needed to pick
        // the mobile or the Wi-Fi blacklist.
        NetworkMonitor info = new NetworkMonitor(app(), "key", "1.0", "app");
        info.networkType = network;
        IxmelorProxySelector selector = new IxmelorProxySelector(info, mode, hosts, mobile, wifi);
        // Both the proxy and the enabled flag must be set; the last test shows select answers
        // NO_PROXY when either is missing.
        selector.setProxy(ProxySelectorTask.createProxy(8080));
        selector.enabled = true;
        return selector;
    }

    private static boolean proxied(IxmelorProxySelector selector, String url) {
        // Only the first entry of the returned list decides the result.
        return selector.select(URI.create(url)).get(0) != Proxy.NO_PROXY;
    }

    @Test
    public void theServiceListsDecideWhatIsProxied() throws Exception {
        assertTrue(initialize("BlacklistKey0001"));
        // Under this key's served lists, localhost and a blocked host go direct while any other
        // host is proxied.
        assertFalse(IxmelorProxySelector.isUsingProxy(new URL("http://localhost/")));
        assertFalse(IxmelorProxySelector.isUsingProxy(new URL("http://a.blocked.example/")));
        assertTrue(IxmelorProxySelector.isUsingProxy(new URL("http://other.example/")));
    }

    @Test
    public void whitelistAndBlacklistRules() {
        // A leading *. matches subdomains at any depth but not the bare domain: a.b.listed.example
        // is proxied, listed.example is not, and an unlisted host is not.
        IxmelorProxySelector whitelist = selector(ProxyListMode.WHITELIST, Arrays.asList("*.listed.example"), NONE, NONE, NetworkType.WIFI);
        assertTrue(proxied(whitelist, "http://a.b.listed.example/"));
        assertFalse(proxied(whitelist, "http://listed.example/"));
        assertFalse(proxied(whitelist, "https://other.example/"));
        // The entry Blocked.example still matches blocked.example, so host matching ignores case.
        IxmelorProxySelector blacklist = selector(ProxyListMode.BLACKLIST, Arrays.asList("Blocked.example"), NONE, NONE, NetworkType.WIFI);
        assertFalse(proxied(blacklist, "http://blocked.example/"));
        assertTrue(proxied(blacklist, "http://other.example/"));
        // The blacklisted name appears only in the path, which is not matched, and the loopback
        // host itself is proxied.
        assertTrue("loopback is always proxied", proxied(blacklist, "http://127.0.0.1:9/blocked.example"));
    }

    @Test
    public void networkBlacklistsApplyOnTheirNetworkOnly() {
        List<String> mobile = Arrays.asList("mobile.example");
        List<String> wifi = Arrays.asList("wifi.example");
        // With mode NONE and a null host list, only the blacklist for the current network type
        // applies; the other network's list has no effect.
        IxmelorProxySelector onWifi = selector(ProxyListMode.NONE, null, mobile, wifi, NetworkType.WIFI);
        assertFalse(proxied(onWifi, "http://wifi.example/"));
        assertTrue(proxied(onWifi, "http://mobile.example/"));
        IxmelorProxySelector onMobile = selector(ProxyListMode.NONE, null, mobile, wifi, NetworkType.MOBILE);
        assertFalse(proxied(onMobile, "http://mobile.example/"));
        assertTrue(proxied(onMobile, "http://wifi.example/"));
    }

    @Test
    public void disabledSelectorsNoProxyAndTheServiceHostGoDirect() {
        IxmelorProxySelector selector = selector(ProxyListMode.NONE, null, NONE, NONE, NetworkType.WIFI);
        // The init URL goes direct even with routing on, while another host of the same domain is
        // proxied, so the exemption does not cover the whole domain.
        assertFalse(proxied(selector, "https://api.sdk-vendor.example/sdk/v3/init"));
        assertTrue(proxied(selector, "https://probe.sdk-vendor.example/"));
        selector.enabled = false;
        assertFalse(proxied(selector, "http://other.example/"));
        selector.enabled = true;
        // A null proxy also yields NO_PROXY, and createProxy(0) returns null, so port 0 gives no
        // proxy.
        selector.setProxy(null);
        assertFalse(proxied(selector, "http://other.example/"));
        assertEquals(null, ProxySelectorTask.createProxy(0));
    }

    @Test
    public void sdkConfigParsing() throws Exception {
        JSONObject json = new JSONObject("{\"IsProxyEnabled\":true,\"IsPassthrough\":false,\"IsKeepAlive\":true,"
                + "\"IsDNSCache\":true,\"IsMetricCallback\":true,\"UseNP2StreamFastConnect\":false,\"MetricFrequency\":10,"
                + "\"MetricBatchSize\":5,\"HealthCheckFrequency\":3,\"HibernateMode\":false,\"HibernateFrequency\":60,"
                + "\"DisableIxmelorRequestHeader\":false,\"SessionInit\":{\"NProxyList\":\"a,b\",\"EpochTime\":100,"
                + "\"TLSConfigGeneration\":\"x\"},\"Whitelist\":[\"w.example\"],\"Blacklist\":[\"b.example\"],"
                + "\"BlacklistMobile\":\" m1, ,m2\"}");
        SdkConfig config = new SdkConfig(json);
        assertTrue(config.loaded);
        // MetricFrequency is given in seconds and stored in milliseconds: 10 becomes 10000.
        assertEquals(10000, config.metricFrequency);
        // With both Whitelist and Blacklist present, a non-empty Whitelist sets the mode, and
        // hostList holds its entries.
        assertEquals(ProxyListMode.WHITELIST, config.listMode);
        assertEquals(Arrays.asList("w.example"), config.hostList);
        // BlacklistMobile arrives as one comma-separated string; " m1, ,m2" is trimmed and the
        // empty item is dropped, giving m1 and m2.
        assertEquals(Arrays.asList("m1", "m2"), config.blacklistMobile);
        // The JSON sets the header flag to false, yet the parsed flag is true while SessionInit
        // has no ClientIP.
        assertTrue("the header flag needs a ClientIP", config.disableIxmelorRequestHeader);
        // A TLSConfigGeneration that is not a number is parsed as 1.
        assertEquals(1, config.tlsConfigGeneration);
        assertEquals("no ActualPOP, no caching", -1, config.cachingResponseMillis);

        // Once ClientIP is present the header flag follows the JSON, and an empty Whitelist makes
        // the mode fall back to BLACKLIST.
        json.getJSONObject("SessionInit").put("ClientIP", "127.0.0.1");
        json.put("Whitelist", new org.json.JSONArray());
        config = new SdkConfig(json);
        assertFalse(config.disableIxmelorRequestHeader);
        assertEquals(ProxyListMode.BLACKLIST, config.listMode);

        // Without a Blacklist key parsing fails and loaded is false, even though a Whitelist is
        // present.
        json.remove("Blacklist");
        assertFalse(new SdkConfig(json).loaded);
    }
}
