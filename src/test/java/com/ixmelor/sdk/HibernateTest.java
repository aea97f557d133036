/*
 * Checks hibernate mode. A start with the hibernating key records a start time and a duration in a
 * private preferences file, and later starts skip the init task until that window has passed.
 * callbackRuns starts the SDK again and reports whether its callback fired within three seconds.
 */
package com.ixmelor.sdk;

import static com.ixmelor.StandIns.app;
import static com.ixmelor.StandIns.initialize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixmelor.api.Ixmelor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HibernateTest {
    private static boolean callbackRuns() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Ixmelor.initialize(app(), "HibernateKey0001", done::countDown);
        return done.await(3, TimeUnit.SECONDS);
    }

    @Test
    public void hibernateModeSkipsLaterStartsUntilItEnds() throws Exception {
        long before = System.currentTimeMillis();
        assertTrue(initialize("HibernateKey0001"));
        assertTrue(Ixmelor.isInitialized());
        SharedPreferences state = app().getSharedPreferences("com.ixmelor.NMHibernateFile", Context.MODE_PRIVATE);
        // The stored start time is at least the time taken before initialize, so it was written
        // during this start.
        assertTrue(state.getLong("NMHibernateStartTime", -1) >= before);
        // 86400000 ms is one day.
        assertEquals(86400000L, state.getLong("NMHibernateDuration", -1));

        // The SDK is shut down so that the next initialize goes through a new start.
        IxmelorManager.getInstance().shutdown();
        assertFalse("hibernating: no init task runs", callbackRuns());
        // Moving the start two days back puts the present past start plus the one-day duration, so
        // hibernation is over.
        state.edit().putLong("NMHibernateStartTime", before - 2 * 86400000L).commit();
        assertTrue("hibernation over: the init task runs", callbackRuns());
    }
}
