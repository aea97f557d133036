/*
 * Calls UnityAPI's static entry points in the way Unity's C# reaches them and checks that they
 * start and report the SDK. initialize takes a context, a key and a callback, and the callback
 * fires once start-up is done. After that, initialized and accelerated read the SDK's state, and
 * setLogLevel passes its value through to Ixmelor's log level.
 */
package com.ixmelor.externals;

import static com.ixmelor.StandIns.api25;
import static com.ixmelor.StandIns.awaitService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixmelor.api.Ixmelor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The calls Unity's C# makes through AndroidJavaClass.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityAPITest {
    @Test
    public void theFourCallsStartAndReportTheSdk() throws Exception {
        api25();
        awaitService();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CountDownLatch started = new CountDownLatch(1);
        // started::countDown is the start-up callback, and the latch waits at most 30 seconds for
        // it.
        UnityAPI.initialize(activity, "AcceleratedKey01", started::countDown);
        assertTrue(started.await(30, TimeUnit.SECONDS));
        assertTrue(UnityAPI.initialized());
        assertTrue(UnityAPI.accelerated());
        UnityAPI.setLogLevel(Ixmelor.LOG_DETAIL);
        assertEquals(Ixmelor.LOG_DETAIL, Ixmelor.getLogLevel());
    }

    @Test
    public void aMissingContextIsRefused() {
        // A null context is rejected with IllegalArgumentException at once, with no callback
        // given.
        assertThrows(IllegalArgumentException.class, () -> UnityAPI.initialize(null, "AcceleratedKey01", null));
    }
}
