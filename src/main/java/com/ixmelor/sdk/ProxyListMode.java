/*
 * Int constants for the host-list mode, NONE being 0; the class cannot be instantiated.
 */
package com.ixmelor.sdk;

/**
 * How the config's host list is applied: not at all, only listed hosts proxied, or listed hosts
 * not proxied.
 */
final class ProxyListMode {
    static final int NONE = 0;
    static final int WHITELIST = 1;
    static final int BLACKLIST = 2;

    private ProxyListMode() {
    }
}
