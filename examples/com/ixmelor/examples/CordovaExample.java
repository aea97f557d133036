/*
 * Drives the plug-in the way a Cordova app's JavaScript would. A PluginManager built by
 * StandIns.cordova over a Robolectric activity receives exec calls, each naming the Ixmelor
 * service, an action, a callback id and a JSON argument array. The lambda receives every result
 * the bridge would send back to JavaScript. The latch lets the first result finish initialization
 * before the log level is set.
 */
package com.ixmelor.examples;

import android.app.Activity;

import com.ixmelor.StandIns;
import com.ixmelor.api.Ixmelor;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Cordova's part: its PluginManager, with the plug-in's feature from plugin.xml, runs the actions as
 * its bridge does for a JavaScript call. The web view only prints the results it would hand to
 * JavaScript.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaExample {
    @Test
    public void run() throws Exception {
        // The key comes from the system property ixmelor.key, falling back to the literal default
        // when the property is absent.
        String key = System.getProperty("ixmelor.key", "AcceleratedKey01");
        StandIns.api25();
        StandIns.awaitService();

        // Counted down by the first result for any callback id; later results are only printed.
        CountDownLatch result = new CountDownLatch(1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PluginManager plugins = StandIns.cordova(activity, (pluginResult, callbackId) -> {
            System.out.println("PluginResult for " + callbackId + ": status " + pluginResult.getStatus()
                    + ", message " + pluginResult.getMessage() + ", keepCallback " + pluginResult.getKeepCallback());
            result.countDown();
        });

        // The callback id "Ixmelor1" pairs this call with its printed result; the argument array
        // holds one object whose "android" field carries the key.
        plugins.exec("Ixmelor", "ixmelorInitializeWithCallback", "Ixmelor1", "[{\"android\":\"" + key + "\"}]");
        // Waits up to 30 seconds; the return value is ignored, so on timeout the run goes on to
        // the next call anyway.
        result.await(30, TimeUnit.SECONDS);
        // The second action gets its own callback id, "Ixmelor2", and its single argument 2 is
        // passed as the level with no change; the following line reads the level back through the
        // public API.
        plugins.exec("Ixmelor", "ixmelorSetLogLevel", "Ixmelor2", "[2]");
        System.out.println("log level after ixmelorSetLogLevel: " + Ixmelor.getLogLevel());
    }
}
