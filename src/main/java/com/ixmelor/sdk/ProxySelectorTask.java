/*
 * Builds an IxmelorProxySelector from network and host-list settings, as a Callable whose call
 * returns the selector. The local HTTP proxy is derived from the port at construction, and
 * createSelector decides whether the new selector is installed as the default.
 */
package com.ixmelor.sdk;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.util.List;
import java.util.concurrent.Callable;

public class ProxySelectorTask implements Callable {
  public static final String tag = ProxySelectorTask.class.getSimpleName();

  private Proxy proxy;
  private int mode;
  private List bypassPatterns;
  private List mobileHosts;
  private List wifiHosts;
  private NetworkMonitor info;

  public ProxySelectorTask(NetworkMonitor info, int proxyPort, int proxyMode, List bypassList, List mobileHostsList, List wifiHostsList) {
    this.info = info;
    this.proxy = createProxy(proxyPort);
    this.mode = proxyMode;
    this.bypassPatterns = bypassList;
    this.mobileHosts = mobileHostsList;
    this.wifiHosts = wifiHostsList;
  }

  public static Proxy createProxy(int port) {
    if (port <= 0)
      return null;
    return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("127.0.0.1", port));
  }

  /**
   * The new selector becomes the process-wide default only when a proxy exists and no
   * IxmelorProxySelector is installed yet. Otherwise it is returned uninstalled, with no proxy set.
   */
  public final IxmelorProxySelector createSelector() {
    IxmelorProxySelector ixmelorProxySelector = new IxmelorProxySelector(this.info, this.mode, this.bypassPatterns, this.mobileHosts, this.wifiHosts);
    // The selector's enabled flag is left false here, even when it is installed.
    if ((this.proxy != null) && (!(ProxySelector.getDefault() instanceof IxmelorProxySelector))) {
      ixmelorProxySelector.setProxy(this.proxy);
      ProxySelector.setDefault(ixmelorProxySelector);
    }

    return ixmelorProxySelector;
  }

  @Override
  public Object call() {
    return createSelector();
  }
}
