/*
 * Runs the Cordova bridge's ixmelorInitialize action through a real PluginManager on a Robolectric
 * activity. It checks that this action starts the SDK but, unlike the callback variant, sends
 * nothing back to JavaScript.
 */
package com.ixmelor.cordova;

import static com.ixmelor.StandIns.api25;
import static com.ixmelor.StandIns.awaitService;
import static com.ixmelor.StandIns.cordova;
import static com.ixmelor.StandIns.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixmelor.api.Ixmelor;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IxmelorPluginInitializeTest {
    @Test
    public void ixmelorInitializeStartsTheSdkWithoutAResult() throws Exception {
        api25();
        awaitService();
        List<Object> results = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every result the bridge would post to JavaScript is added to results, so an empty list
        // afterwards shows the action never answered.
        PluginManager plugins = cordova(activity, (result, callbackId) -> results.add(result));
        plugins.exec("Ixmelor", "ixmelorInitialize", "js1", "[{\"android\":\"AcceleratedKey01\"}]");
        // Waits until the SDK reports acceleration, so start-up has finished before the check that
        // no result came.
        waitFor(Ixmelor::isAccelerated, 30);
        assertTrue(results.isEmpty());
    }
}
