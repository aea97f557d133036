/*
 * Routes connections opened through java.net.URL to an NMOkUrlFactory, so an http or https URL
 * built with this handler gets its connection from that factory.
 */
package com.ixmelor.sdk;

import com.ixmelor.api.NMOkUrlFactory;

import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class FactoryStreamHandler extends URLStreamHandler {
  final NMOkUrlFactory factory;

  final String scheme;

  public FactoryStreamHandler(NMOkUrlFactory factory, String scheme) {
    this.factory = factory;
    this.scheme = scheme;
  }

  @Override
  protected final int getDefaultPort() {
    if (scheme.equals("http")) {
      return 80;
    }
    if (scheme.equals("https")) {
      return 443;
    }
    // Any scheme other than http or https ends here with an AssertionError.
    throw new AssertionError();
  }

  @Override
  protected final URLConnection openConnection(URL url) {
    return this.factory.open(url);
  }

  @Override
  protected final URLConnection openConnection(URL url, Proxy proxy) {
    // The proxy argument is not passed on, so both overloads open the same connection.
    return this.factory.open(url);
  }
}
