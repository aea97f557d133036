/*
 * Runs the plug-in's actions through Cordova's PluginManager and records each result the bridge
 * would send to JavaScript. Each result is stored as one string of callback id, status ordinal,
 * message and keep-callback flag. One test covers the initialize-with-callback action and the
 * log-level setter. The other shows that an unknown action and malformed arguments all end in the
 * same INVALID_ACTION result with keep-callback false.
 */
package com.ixmelor.cordova;

import static com.ixmelor.StandIns.api25;
import static com.ixmelor.StandIns.awaitService;
import static com.ixmelor.StandIns.cordova;
import static com.ixmelor.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixmelor.api.Ixmelor;

import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The plug-in inside Cordova's own PluginManager, as its bridge runs a JavaScript call.
 */
@RunWith(RobolectricTestRunner.class)
public class IxmelorPluginTest {
    /**
     * A copy-on-write list, because results can be added from a thread other than the test's while
     * waitFor polls the list.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();

    private PluginManager plugins() throws Exception {
        api25();
        awaitService();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return cordova(activity, (result, callbackId) -> results.add(callbackId + " " + result.getStatus()
                + " " + result.getMessage() + " " + result.getKeepCallback()));
    }

    @Test
    public void initializeWithCallbackAndSetLogLevel() throws Exception {
        PluginManager plugins = plugins();
        plugins.exec("Ixmelor", "ixmelorInitializeWithCallback", "js1", "[{\"android\":\"AcceleratedKey01\"}]");
        waitFor(() -> !results.isEmpty(), 30);
        // The keep-callback flag is true, so the JavaScript callback stays registered; the message
        // gives both states as 1 or 0 numbers.
        assertEquals("js1 " + PluginResult.Status.OK.ordinal() + " {\"initialized\":1,\"accelerated\":1} true", results.get(0));
        // A log level of 5 becomes LOG_ERROR and the setter posts no result, so the list still
        // holds only the initialize answer.
        plugins.exec("Ixmelor", "ixmelorSetLogLevel", "js2", "[5]");
        assertEquals(Ixmelor.LOG_ERROR, Ixmelor.getLogLevel());
        assertEquals(1, results.size());
    }

    @Test
    public void unknownActionsAndBadArgumentsAreInvalidActions() throws Exception {
        PluginManager plugins = plugins();
        plugins.exec("Ixmelor", "ixmelorUnknown", "js3", "[]");
        // A string where the level number belongs is refused the same way as an unknown action.
        plugins.exec("Ixmelor", "ixmelorSetLogLevel", "js4", "[\"loud\"]");
        // A config object with only an ios entry is refused too, so initialize needs an android
        // key in its first argument.
        plugins.exec("Ixmelor", "ixmelorInitialize", "js5", "[{\"ios\":\"AcceleratedKey01\"}]");
        int invalid = PluginResult.Status.INVALID_ACTION.ordinal();
        assertEquals(List.of("js3 " + invalid + " \"Invalid action\" false", "js4 " + invalid + " \"Invalid action\" false",
                "js5 " + invalid + " \"Invalid action\" false"), results);
    }
}
