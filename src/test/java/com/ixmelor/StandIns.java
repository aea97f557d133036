/*
 * Helpers the tests share: setting the device level, waiting for the service named by system
 * properties, starting the SDK, local HTTP and HTTPS origins, a Cordova plug-in manager without a
 * real web view, and reading the service's stats record. waitFor is the polling loop behind
 * awaitService and the upload checks. statsFor reads only what the service appended after this
 * class was loaded.
 */
package com.ixmelor;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.util.Xml;

import org.robolectric.RuntimeEnvironment;

import com.ixmelor.api.Ixmelor;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.xmlpull.v1.XmlPullParser;

import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * What the tests share: the stand-in service (started by the build), an origin server on this
 * machine, and an app's start of the SDK on an API 25 device.
 */
public final class StandIns {
    private StandIns() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stands for an API 25 device, the newest the SDK accepts. */
    public static void api25() {
        // Overwrites the static Build.VERSION.SDK_INT through reflection, so later reads of
        // SDK_INT see 25.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
    }

    public static void awaitService() throws Exception {
        // The property must hold host:port, for example localhost:8443. A missing property throws
        // NullPointerException, and a value without a colon throws ArrayIndexOutOfBoundsException.
        String[] hostPort = System.getProperty("ixmelor.service.host").split(":");
        // Opens a socket and closes it at once; a refused connection returns false, so waitFor
        // polls again for up to 60 s.
        waitFor(() -> {
            try (Socket socket = new Socket(hostPort[0], Integer.parseInt(hostPort[1]))) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 60);
    }

    /** Initializes as an app does and waits for the callback; false when it never ran. */
    public static boolean initialize(String key) throws Exception {
        api25();
        awaitService();
        // When an earlier test already started the SDK, this returns true without calling
        // initialize again, so the key passed here is then ignored.
        if (Ixmelor.isInitialized()) {
            return true;
        }
        CountDownLatch done = new CountDownLatch(1);
        // The callback counts the latch down; await returns false if 30 s pass without it.
        Ixmelor.initialize(app(), key, done::countDown);
        return done.await(30, TimeUnit.SECONDS);
    }

    /** Waits, letting the device's clock run with the real one, so that delayed work is done. */
    public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Multiplying by a long keeps the deadline from overflowing int when the seconds count is
        // large.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before any sleep, so one that is already true returns at once.
        // A false one is retried every 100 ms, about 600 times for 60 s, and then fails with
        // AssertionError.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + seconds + " s");
            }
            Thread.sleep(100);
            // Advancing Robolectric's clock by the same 100 ms lets work the SDK posted with a
            // delay come due while the test waits.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        }
    }

    /**
     * An origin on this machine answering every request with its method, path and X-Ixmelor header,
     * and 503 under /unavailable. The HTTPS one uses the stand-in service's key.
     */
    public static HttpServer origin() throws IOException {
        // Port 0 takes any free port, which getAddress reads back; 10 is the backlog of pending
        // connections.
        return serve(HttpServer.create(new InetSocketAddress("localhost", 0), 10));
    }

    public static HttpsServer httpsOrigin() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The key store is the file keystore.p12 in the directory named by ixmelor.service.dir.
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("ixmelor.service.dir"), "keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // The null trust managers and null random source take the JDK defaults; only the server's
        // own key is set.
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 10);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        serve(server);
        return server;
    }

    private static HttpServer serve(HttpServer server) {
        server.createContext("/", exchange -> {
            // The body is the method, the path and the first X-Ixmelor value, joined by spaces. An
            // absent header prints as null, so a GET of /off without the header gives "GET /off
            // null".
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("X-Ixmelor")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            // Any path starting with /unavailable, such as /unavailable/x, gets 503; the length
            // sent is the body's byte count.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/unavailable") ? 503 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static String originUrl(HttpServer origin, String path) {
        return (origin instanceof HttpsServer ? "https" : "http") + "://localhost:" + origin.getAddress().getPort() + path;
    }

    /**
     * Cordova's PluginManager with the plug-in's feature from plugin.xml. Its web view hands each
     * PluginResult, with its callback id, to results instead of JavaScript.
     */
    public static PluginManager cordova(Activity activity, BiConsumer<PluginResult, String> results) throws Exception {
        ConfigXmlParser config = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        // plugin.xml is read relative to the working directory of the test run.
        xml.setInput(new FileReader("plugin.xml"));
        config.parse(xml);
        CordovaPreferences preferences = new CordovaPreferences();
        // A dynamic proxy answers getPreferences with the empty preferences and passes
        // sendPluginResult's result and callback id to results. Every other call returns null,
        // which throws NullPointerException for a method with a primitive return type.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(),
                new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getPreferences")) {
                        return preferences;
                    }
                    if (method.getName().equals("sendPluginResult")) {
                        results.accept((PluginResult) args[0], (String) args[1]);
                    }
                    return null;
                });
        return new PluginManager(webView, new CordovaInterfaceImpl(activity), config.getPluginEntries());
    }

    /**
     * STATS must be declared before EARLIER_RUNS, whose initializer reads it.
     */
    private static final Path STATS = Paths.get(System.getProperty("ixmelor.service.dir"), "stats.jsonl");
    /** How much of the service's record earlier runs wrote: statsFor reads what comes after. */
    private static final int EARLIER_RUNS = (int) STATS.toFile().length();

    /**
     * The batches the stand-in service recorded for this key during this run; none while it cannot
     * be read, and not a line still being written.
     */
    public static List<String> statsFor(String key) {
        List<String> batches = new ArrayList<>();
        try {
            byte[] record = Files.readAllBytes(STATS);
            // Decodes only the bytes after the EARLIER_RUNS offset: with 1200 bytes at class load
            // and 1500 now, the last 300 are read.
            String written = new String(record, EARLIER_RUNS, record.length - EARLIER_RUNS, StandardCharsets.UTF_8);
            // Cutting at the last newline drops a line the service is still writing. With no
            // newline yet, the text is empty, split yields one empty string, and nothing matches.
            for (String line : written.substring(0, written.lastIndexOf('\n') + 1).split("\n")) {
                // A plain substring test on the JSON text, so the key matches only when it appears
                // exactly as "clientkey":"<key>" with no spacing.
                if (line.contains("\"clientkey\":\"" + key + "\"")) {
                    batches.add(line);
                }
            }
        } catch (IOException e) {
            // not written yet: read again later
        }
        return batches;
    }
}
