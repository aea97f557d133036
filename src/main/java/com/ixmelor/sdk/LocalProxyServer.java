/*
 * Tracks the native proxy's loopback endpoint. isAvailable probes the port reported by CProxyJNI.
 * running is a separate flag set by start, pause and stop, and the probe ignores it.
 */
package com.ixmelor.sdk;

import android.content.Context;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The native proxy's loopback endpoint as seen from Java. It is built once the proxy is up, so it
 * starts out running.
 */
public class LocalProxyServer {
    private final String host;
    private volatile boolean running = true;

    public LocalProxyServer(Context context, CProxyJNI cProxy, String host) {
        this.host = host;
    }

    /**
     * True when the native proxy's port accepts a TCP connection.
     */
    public boolean isAvailable() {
        // A port of 0 or below leaves nothing to probe, so no socket is opened.
        int port = CProxyJNI.getProxyPort();
        if (port <= 0) {
            return false;
        }
        try (Socket socket = new Socket()) {
            // Blocks the caller for up to 1000 ms; try-with-resources closes the socket right
            // after the connect succeeds.
            socket.connect(new InetSocketAddress(host, port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    boolean isRunning() {
        return running;
    }

    public void start() {
        running = true;
    }

    public void pause() {
        running = false;
    }

    public void stop() {
        running = false;
    }
}
