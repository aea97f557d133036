/*
 * Calls Ixmelor.initialize in ways it refuses, then checks whether the callback runs and that
 * isInitialized stays false.
 */
package com.ixmelor.api;

import static com.ixmelor.StandIns.api25;
import static com.ixmelor.StandIns.app;
import static com.ixmelor.StandIns.awaitService;
import static com.ixmelor.StandIns.initialize;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts that leave the SDK off: each test leaves it as off as it found it.
 */
@RunWith(RobolectricTestRunner.class)
public class InitializeRefusalsTest {
    private static boolean callbackRuns(android.content.Context context) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Ixmelor.initialize(context, "AcceleratedKey01", done::countDown);
        // The wait is only 3 s, so false here means the callback did not run in that time.
        return done.await(3, TimeUnit.SECONDS);
    }

    @Test
    public void androidNewerThan25IsRefused() throws Exception {
        // There is no api25 call here, so SDK_INT keeps the runner's level, which this test needs
        // to be above 25.
        awaitService();
        assertFalse(callbackRuns(app()));
        assertFalse(Ixmelor.isInitialized());
    }

    @Test
    public void aContextThatIsNotTheApplicationIsRefused() throws Exception {
        api25();
        awaitService();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity is a valid Context but not the Application, and the start is refused.
        assertFalse(callbackRuns(activity));
        assertFalse(Ixmelor.isInitialized());
    }

    @Test
    public void anUnknownKeyOrADisabledConfigRunsTheCallbackAndLeavesTheSdkOff() throws Exception {
        // The callback does run here, so StandIns.initialize returns true, yet the SDK stays off.
        // Both keys have the same length as AcceleratedKey01, unlike the rejected "short".
        assertTrue(initialize("UnknownKey000001"));
        assertFalse(Ixmelor.isInitialized());
        assertFalse(Ixmelor.isAuthenticated());
        assertTrue(initialize("ProxyDisabled001"));
        assertFalse(Ixmelor.isInitialized());
        assertFalse(Ixmelor.isAccelerated());
    }
}
