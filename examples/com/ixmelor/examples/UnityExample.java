/*
 * Makes the calls a Unity game's C# makes through UnityAPI: initialize with the activity, the key
 * and a callback, then query state and set the log level. The latch holds the run until the
 * callback fires or 30 seconds pass, so the status lines describe the finished initialization.
 */
package com.ixmelor.examples;

import android.app.Activity;

import com.ixmelor.StandIns;
import com.ixmelor.api.Ixmelor;
import com.ixmelor.externals.UnityAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Unity's part: the calls its C# makes through AndroidJavaClass("com.ixmelor.externals.UnityAPI")
 * with the game's activity.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        String key = System.getProperty("ixmelor.key", "AcceleratedKey01");
        StandIns.api25();
        StandIns.awaitService();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        CountDownLatch started = new CountDownLatch(1);
        // started::countDown is the completion callback handed to UnityAPI, so it alone releases
        // the wait below.
        UnityAPI.initialize(activity, key, started::countDown);
        started.await(30, TimeUnit.SECONDS);
        System.out.println("UnityAPI.initialized(): " + UnityAPI.initialized());
        System.out.println("UnityAPI.accelerated(): " + UnityAPI.accelerated());
        UnityAPI.setLogLevel(5);
        System.out.println("UnityAPI.setLogLevel(5), log level now: " + Ixmelor.getLogLevel());
    }
}
