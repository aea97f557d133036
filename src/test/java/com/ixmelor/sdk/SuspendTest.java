/*
 * Sends suspend messages as the native side would and checks that only SUSPENDED shuts the SDK
 * down. After it the SDK is neither initialized nor authenticated and no longer routes through the
 * proxy.
 */
package com.ixmelor.sdk;

import static com.ixmelor.StandIns.initialize;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.cproxy.CProxyJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class SuspendTest {
    @Test
    public void theNativeSuspendMessageShutsTheSdkDown() throws Exception {
        assertTrue(initialize("AcceleratedKey01"));
        // A should_setup message leaves the SDK running.
        CProxyJNI.reportSuspended("should_setup", "registration only");
        assertTrue(Ixmelor.isInitialized());
        CProxyJNI.reportSuspended("SUSPENDED", "quota");
        assertFalse(Ixmelor.isInitialized());
        assertFalse(Ixmelor.isAuthenticated());
        assertFalse(IxmelorProxySelector.isUsingProxy(new URL("http://localhost/")));
    }
}
