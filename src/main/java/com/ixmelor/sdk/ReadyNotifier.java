/*
 * Hands the manager's native proxy to CProxyJNI only when no instance is registered yet, so an
 * existing one is kept, then calls CProxyJNI.invokePlaceholders.
 */
package com.ixmelor.sdk;

import com.ixmelor.cproxy.CProxyJNI;

final class ReadyNotifier {
    private ReadyNotifier() {
    }

    /**
     * Runs the native callbacks once; they need the instance that startCProxy registered.
     */
    static void notifyReady(IxmelorManager sdk) {
        if (CProxyJNI.getInstance() == null) {
            CProxyJNI.setInstance(sdk.cProxy);
        }
        CProxyJNI.invokePlaceholders();
    }
}
