/*
 * Acts as a process-wide ProxySelector that sends each URI either directly or through the one
 * active proxy. The constructor compiles the bypass, mobile and Wi-Fi host lists into anchored
 * regexes, setProxy supplies the proxy and the public enabled flag switches routing on. select
 * checks, in order: enabled and proxy, two fixed service hosts unless the URI mentions probe or
 * test, loopback URLs, the bypass list by mode, then the host list for the current network.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class IxmelorProxySelector extends ProxySelector {
  private static final String tag = IxmelorProxySelector.class.getSimpleName();

  /**
   * Starts false, so select returns NO_PROXY for every URI until a caller sets it.
   */
  public boolean enabled = false;
  private List bypassPatterns = new ArrayList();
  private List mobileHosts = new ArrayList();
  private List wifiHosts = new ArrayList();
  private List activeProxies = new ArrayList();
  /**
   * A single NO_PROXY list that is returned for every direct decision.
   */
  private List noProxyList = new ArrayList();

  private NetworkMonitor info;
  private int mode;

  public IxmelorProxySelector(NetworkMonitor info, int mode, List bypassList, List mobileHostsList, List wifiHostsList) {
    this.info = info;
    this.mode = mode;
    // With mode NONE the bypass list is not compiled, and select skips the bypass check.
    if (this.mode != ProxyListMode.NONE) {
      for (int i = 0; i < bypassList.size(); i++) {
        this.bypassPatterns.add(toPattern((String) bypassList.get(i)));
      }
    }

    Iterator itr = mobileHostsList.iterator();
    String domain;
    while (itr.hasNext()) {
      domain = (String) itr.next();
      this.mobileHosts.add(toPattern(domain));
    }
    itr = wifiHostsList.iterator();
    while (itr.hasNext()) {
      domain = (String) itr.next();
      this.wifiHosts.add(toPattern(domain));
    }

    this.noProxyList.add(Proxy.NO_PROXY);
  }

  // turns a host pattern with '*' wildcards into an anchored regular expression
  private static Pattern toPattern(String hostPattern) {
    StringBuilder builder = new StringBuilder();
    builder.append("^");

    // The pattern is lower-cased here and select lower-cases hosts, so matching ignores case.
    for (char c : hostPattern.toLowerCase().toCharArray()) {
      if (c == '*') {
        // Example: *.example.com becomes ^[a-zA-Z0-9-_\.]+\.example\.com$, which matches
        // a.example.com but not example.com, because the star needs at least one character.
        builder.append("[a-zA-Z0-9-_\\.]+");
      } else if (c == '.') {
        builder.append("\\.");
      } else {
        builder.append(c);
      }
    }

    builder.append("$");
    return Pattern.compile(builder.toString());
  }

  /**
   * True only when the installed default is a IxmelorProxySelector whose first choice for this URL
   * is an HTTP proxy. A URL that cannot become a URI counts as not proxied.
   */
  public static boolean isUsingProxy(URL url) {
    boolean result = false;
    try {
      ProxySelector selector = ProxySelector.getDefault();
      if ((selector != null) && ((selector instanceof IxmelorProxySelector))) {
        List list = selector.select(url.toURI());
        // Only the first entry is examined; select returns one-element lists, so that entry is the
        // whole decision.
        if ((list.size() > 0) && (((Proxy) list.get(0)).type() == Proxy.Type.HTTP)) {
          result = true;
        }
      }
    } catch (URISyntaxException ex) {
      result = false;
    }
    return result;
  }

  public final void setProxy(Proxy proxy) {
    // Clearing first keeps at most one active proxy; null leaves none, and then select routes
    // everything directly.
    this.activeProxies.clear();
    if (proxy != null)
      this.activeProxies.add(proxy);
  }

  public final boolean hasProxy() {
    return this.activeProxies.size() > 0;
  }

  @Override
  public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
  }

  @Override
  public List select(URI uri) {
    List result = this.noProxyList;
    try {
      if (uri == null)
        return result;
      String uriStr = uri.toString();
      // proxying disabled
      if (!this.enabled)
        return result;
      // if no active proxies
      if (!hasProxy())
        return result;
      // if SDK service host
      if ((uriStr != null)
              && ((uriStr.toLowerCase().contains("sdk-vendor.example")) || (uriStr.toLowerCase().contains("sdk-vendor-cdn.example")))
              && (!uriStr.toLowerCase().contains("probe")) && (!uriStr.toLowerCase().contains("test")))
      {
        return result;
      }
      // Loopback URLs with a port skip the bypass and host lists and go to the active proxy.
      if (uriStr.contains("http://127.0.0.1:")) {
        return this.activeProxies;
      }

      String host = uri.getHost();
      boolean skip = false;
      // check in bypass list
      if (this.mode != ProxyListMode.NONE) {
        Iterator itr = this.bypassPatterns.iterator();
        while (itr.hasNext()) {
          Pattern pattern = (Pattern) itr.next();
          if (pattern.matcher(host.toLowerCase()).matches()) {
            // skip only records a bypass match; what it means depends on the mode checked next.
            skip = true;
            break;
          }
        }
      }
      // listed hosts are not proxied
      if ((this.mode == ProxyListMode.BLACKLIST) && (skip)) {
        return result;
      }
      // only listed hosts are proxied
      if ((this.mode == ProxyListMode.WHITELIST) && (!skip)) {
        return result;
      }
      // check mobile and wifi hosts
      Iterator itr = null;
      // on WIFI
      if (this.info.networkType == NetworkType.WIFI) {
        itr = this.wifiHosts.iterator();
      } else {
        // on cellular
        itr = this.mobileHosts.iterator();
      }

      // A host matching the list for the current network goes direct, so a Wi-Fi pattern has no
      // effect while on cellular.
      while (itr.hasNext()) {
        Pattern pattern = (Pattern) itr.next();
        if (pattern.matcher(host.toLowerCase()).matches()) {
          return result;
        }
      }

      return this.activeProxies;
    } catch (Throwable e) {
      // Any failure, such as a URI with no host, is logged and yields NO_PROXY instead of
      // propagating.
      Log.warn(tag, "Error selecting proxy", e);
      return result;
    }
  }
}
