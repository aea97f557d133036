/*
 * Reads the host app's debuggable flag at init and, when it is set, turns on the native side's
 * debug output through the manager's cProxy.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;

final class Diagnostics {
    private Diagnostics() {
    }

    /**
     * A debuggable host app turns on the native side's debug broadcasting, which hands native
     * metrics to the batcher.
     */
    static void init(Context context) {
        // Tests the FLAG_DEBUGGABLE bit; a release build leaves debugEnabled untouched.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            IxmelorManager.getInstance().cProxy.debugEnabled = true;
        }
    }
}
