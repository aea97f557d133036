/*
 * Follows the local proxy through activity lifecycle events and a native shutdown. Pausing the
 * activity turns routing off and stops the proxy, and resuming starts both again. After
 * shutdownNative stops the native side, the proxy becomes available again by itself within 15
 * seconds.
 */
package com.ixmelor.sdk;

import static com.ixmelor.StandIns.initialize;
import static com.ixmelor.StandIns.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixmelor.cproxy.CProxyJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    @Test
    public void backgroundPausesTheProxyAndResumeAndHealthChecksRestartIt() throws Exception {
        assertTrue(initialize("AcceleratedKey01"));
        IxmelorManager sdk = IxmelorManager.getInstance();
        URL url = new URL("http://localhost/");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();

        activity.pause();
        // The pause is handled asynchronously, so the test waits before checking the state.
        waitFor(() -> !sdk.proxySelector.enabled, 10);
        assertFalse(sdk.localProxy.isRunning());
        assertFalse(IxmelorProxySelector.isUsingProxy(url));

        // Resume is checked with no wait, so the proxy is back by the time the resume call
        // returns.
        activity.resume();
        assertTrue(sdk.localProxy.isRunning());
        assertTrue(sdk.localProxy.isAvailable());
        assertTrue(IxmelorProxySelector.isUsingProxy(url));

        // The proxy still counts as running but is no longer available after the native side
        // stops.
        CProxyJNI.shutdownNative();
        assertFalse(sdk.localProxy.isAvailable());
        // Nothing in the test restarts the proxy, so only the SDK's own health checking can make
        // it available again.
        waitFor(sdk.localProxy::isAvailable, 15);
        assertTrue(IxmelorProxySelector.isUsingProxy(url));
    }
}
