package com.ixmelor;

import android.app.Application;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;

import com.ixmelor.api.Ixmelor;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
    }

    public static void awaitService() throws Exception {
        String[] hostPort = System.getProperty("ixmelor.service.host").split(":");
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
        CountDownLatch done = new CountDownLatch(1);
        Ixmelor.initialize(app(), key, done::countDown);
        return done.await(30, TimeUnit.SECONDS);
    }

    /** Waits, letting the device's clock run with the real one, so that delayed work is done. */
    public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + seconds + " s");
            }
            Thread.sleep(100);
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        }
    }

    /** A plain HTTP origin on this machine answering every request with its method and path. */
    public static HttpServer origin() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 10);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("X-Ixmelor")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/unavailable") ? 503 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static String originUrl(HttpServer origin, String path) {
        return "http://localhost:" + origin.getAddress().getPort() + path;
    }

    /** The batches the stand-in service recorded for this key. */
    public static List<String> statsFor(String key) throws IOException {
        Path stats = Paths.get(System.getProperty("ixmelor.service.dir"), "stats.jsonl");
        List<String> batches = new ArrayList<>();
        if (Files.exists(stats)) {
            for (String line : Files.readAllLines(stats, StandardCharsets.UTF_8)) {
                if (line.contains("\"clientkey\":\"" + key + "\"")) {
                    batches.add(line);
                }
            }
        }
        return batches;
    }
}
