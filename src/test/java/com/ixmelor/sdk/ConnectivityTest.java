/*
 * Feeds Robolectric connectivity changes to a started SDK and checks how its config fetcher, proxy
 * selector and local proxy react. Each step sets the active network on the shadow
 * ConnectivityManager, broadcasts the given action, and idles the main looper so the receivers run
 * before the asserts. The sequence goes from no network, to a known but disconnected Wi-Fi, to a
 * connected Wi-Fi.
 */
package com.ixmelor.sdk;

import static com.ixmelor.StandIns.app;
import static com.ixmelor.StandIns.initialize;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
    /**
     * Builds a Wi-Fi NetworkInfo whose detailed state and plain state agree; the subtype 0 and the
     * available flag true are fixed.
     */
    private static void network(boolean connected, String action) {
        activeNetwork(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED), action);
    }

    private static void activeNetwork(NetworkInfo info, String action) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(info);
        app().sendBroadcast(new Intent(action));
        // Broadcasts are delivered on the main looper, so without idling it the SDK would not yet
        // have seen the change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void losingTheNetworkStopsRoutingAndItsReturnResumes() throws Exception {
        assertTrue(initialize("AcceleratedKey01"));
        IxmelorManager sdk = IxmelorManager.getInstance();

        // no active network at all, as in airplane mode
        activeNetwork(null, ConnectivityManager.CONNECTIVITY_ACTION);
        // With a null network the type falls back to UNKNOWN, the network counts as not fast, and
        // routing through the proxy is off.
        assertFalse(sdk.configFetcher.fastNetwork);
        assertTrue(sdk.configFetcher.networkType == NetworkType.UNKNOWN);
        assertFalse(sdk.proxySelector.enabled);

        // A disconnected Wi-Fi is already recognised as WIFI, but routing stays off and the local
        // proxy stays stopped.
        network(false, ConnectivityManager.CONNECTIVITY_ACTION);
        assertFalse(sdk.proxySelector.enabled);
        assertFalse(sdk.localProxy.isRunning());
        assertTrue(sdk.configFetcher.networkType == NetworkType.WIFI);

        // The connection comes back through the Wi-Fi state action rather than the connectivity
        // one, and routing, the local proxy and the fast-network flag all return.
        network(true, WifiManager.NETWORK_STATE_CHANGED_ACTION);
        assertTrue(sdk.proxySelector.enabled);
        assertTrue(sdk.localProxy.isRunning());
        assertTrue(sdk.localProxy.isAvailable());
        assertTrue(sdk.configFetcher.fastNetwork);
    }
}
