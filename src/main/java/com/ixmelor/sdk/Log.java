/*
 * Gates every write on two flags. enabled is set once by enable and never cleared; the level is
 * pinned by setLevel and only given its default by init. Each write method compares the level with
 * its own ceiling, so a lower level lets more through.
 */
package com.ixmelor.sdk;

import com.ixmelor.api.Ixmelor;

/**
 * Process-wide logging over android.util.Log. The level is on the scale of Ixmelor.LOG_*: debug and
 * info are written at LOG_DETAIL, warn up to LOG_WARNING and error up to LOG_ERROR. Nothing is
 * written until enable() is called.
 */
public final class Log {
    private static volatile int level = Ixmelor.LOG_WARNING;
    /**
     * Set by setLevel, so a later init keeps a level chosen before it.
     */
    private static volatile boolean levelSet = false;
    private static volatile boolean enabled = false;

    private Log() {
    }

    /**
     * Gives the level its default unless setLevel chose one.
     */
    public static void init() {
        if (!levelSet) {
            level = Ixmelor.LOG_WARNING;
        }
    }

    public static void enable() {
        enabled = true;
    }

    public static int getLevel() {
        return level;
    }

    public static void setLevel(int logLevel) {
        level = logLevel;
        levelSet = true;
    }

    /**
     * Writes when level is at most maxLevel. With level at LOG_WARNING, warn passes because the
     * two are equal; debug and info pass only if LOG_DETAIL is not below LOG_WARNING.
     */
    private static boolean writes(int maxLevel) {
        return enabled && level <= maxLevel;
    }

    public static void debug(String tag, String message) {
        if (writes(Ixmelor.LOG_DETAIL)) {
            android.util.Log.d(tag, message);
        }
    }

    public static void debug(String tag, String message, Throwable t) {
        if (writes(Ixmelor.LOG_DETAIL)) {
            android.util.Log.d(tag, message, t);
        }
    }

    public static void info(String tag, String message) {
        if (writes(Ixmelor.LOG_DETAIL)) {
            android.util.Log.i(tag, message);
        }
    }

    public static void warn(String tag, String message) {
        if (writes(Ixmelor.LOG_WARNING)) {
            android.util.Log.w(tag, message);
        }
    }

    public static void warn(String tag, String message, Throwable t) {
        if (writes(Ixmelor.LOG_WARNING)) {
            android.util.Log.w(tag, message, t);
        }
    }

    public static void error(String tag, String message) {
        if (writes(Ixmelor.LOG_ERROR)) {
            android.util.Log.e(tag, message);
        }
    }

    public static void error(String tag, String message, Throwable t) {
        if (writes(Ixmelor.LOG_ERROR)) {
            android.util.Log.e(tag, message, t);
        }
    }
}
