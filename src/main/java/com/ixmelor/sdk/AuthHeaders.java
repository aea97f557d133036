/*
 * Builds the Authorization header value from the manager's current client key, read again at every
 * call.
 */
package com.ixmelor.sdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Authorization of the SDK's own requests: HTTP Basic with the client key as the user name.
 */
final class AuthHeaders {
    private AuthHeaders() {
    }

    static String getAuthorization() {
        String credentials = IxmelorManager.getInstance().clientKey + ":";
        // NO_WRAP keeps the Base64 text on one line; for key "abc" the credentials "abc:" give
        // "Basic YWJjOg==".
        return "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
