/*
 * Checks that initialize does not complete while the device reports no network, and that it
 * completes with acceleration on once the active network is set to a connected WIFI network and a
 * connectivity broadcast is sent. network replaces the active NetworkInfo through Robolectric's
 * shadow.
 */
package com.ixmelor.api;

import static com.ixmelor.StandIns.api25;
import static com.ixmelor.StandIns.app;
import static com.ixmelor.StandIns.awaitService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NoNetworkTest {
    private static void network(NetworkInfo.State state) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // DetailedState follows the State so that the two agree: CONNECTED goes with CONNECTED,
        // and anything else with DISCONNECTED.
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    @Test
    public void withoutNetworkTheStartWaitsForConnectivity() throws Exception {
        api25();
        awaitService();
        network(NetworkInfo.State.DISCONNECTED);
        CountDownLatch done = new CountDownLatch(1);
        Ixmelor.initialize(app(), "AcceleratedKey01", done::countDown);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper runs what the broadcast queued, so the count below is read only
        // after any receiver has had its turn.
        shadowOf(Looper.getMainLooper()).idle();
        // The count is still 1: the callback has not run while the device is disconnected.
        assertEquals(1, done.getCount());

        network(NetworkInfo.State.CONNECTED);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Allows up to 30 s for the start to finish once the device is connected.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertTrue(Ixmelor.isInitialized());
        assertTrue(Ixmelor.isAccelerated());
    }
}
