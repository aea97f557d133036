/*
 * Returns wall-clock milliseconds through one static method.
 */
package com.ixmelor.sdk;

final class Clock {
    private Clock() {
    }

    /**
     * Wall-clock time in milliseconds.
     */
    static long now() {
        return System.currentTimeMillis();
    }
}
