/*
 * Builds the service's HTTPS endpoint URLs and reads response streams into strings.
 */
package com.ixmelor.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Addresses of the SDK's service. The system property ixmelor.service.host ("host" or
 * "host:port") points them at another host.
 */
public final class HttpUtils {
    private static final String SERVICE_HOST = "sdk-vendor.example";

    private HttpUtils() {
    }

    private static String serviceHost() {
        return System.getProperty("ixmelor.service.host", SERVICE_HOST);
    }

    public static String getOsName() {
        return "Android";
    }

    public static String getInitUrl() {
        return "https://" + serviceHost() + "/sdk/v3/init";
    }

    public static String getStatsUrl() {
        return "https://" + serviceHost() + "/sdk/v3/stats";
    }

    /**
     * Reads the whole stream as UTF-8.
     */
    public static String readStream(InputStream in) throws IOException {
        // Reads 4 KB at a time until end of stream and decodes once at the end, so a multi-byte
        // character split between reads stays intact; the stream is left open for the caller.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }
}
