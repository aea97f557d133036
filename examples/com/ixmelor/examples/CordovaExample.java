package com.ixmelor.examples;

import android.app.Activity;
import android.util.Xml;

import com.ixmelor.StandIns;
import com.ixmelor.api.Ixmelor;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.lang.reflect.Proxy;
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
        String key = System.getProperty("ixmelor.key", "AcceleratedKey01");
        StandIns.api25();
        StandIns.awaitService();

        ConfigXmlParser config = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        config.parse(xml);

        CountDownLatch result = new CountDownLatch(1);
        CordovaPreferences preferences = new CordovaPreferences();
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(),
                new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getPreferences")) {
                        return preferences;
                    }
                    if (method.getName().equals("sendPluginResult")) {
                        PluginResult pluginResult = (PluginResult) args[0];
                        System.out.println("PluginResult for " + args[1] + ": status " + pluginResult.getStatus()
                                + ", message " + pluginResult.getMessage() + ", keepCallback " + pluginResult.getKeepCallback());
                        result.countDown();
                    }
                    return null;
                });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PluginManager plugins = new PluginManager(webView, new CordovaInterfaceImpl(activity), config.getPluginEntries());

        plugins.exec("Ixmelor", "ixmelorInitializeWithCallback", "Ixmelor1", "[{\"android\":\"" + key + "\"}]");
        result.await(30, TimeUnit.SECONDS);
        plugins.exec("Ixmelor", "ixmelorSetLogLevel", "Ixmelor2", "[2]");
        System.out.println("log level after ixmelorSetLogLevel: " + Ixmelor.getLogLevel());
    }
}
