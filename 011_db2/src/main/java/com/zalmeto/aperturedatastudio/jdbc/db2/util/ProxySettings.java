package com.zalmeto.aperturedatastudio.jdbc.db2.util;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;
import java.util.Properties;

/**
 * The SOCKS proxy a connection to a host goes through: the socksProxyHost and socksProxyPort
 * connection properties, else (with USE_SYSTEM_SELECTOR) the one the system's ProxySelector picks.
 */
public final class ProxySettings {

  /** Consult the system's ProxySelector when the properties name no proxy. */
  public static final int USE_SYSTEM_SELECTOR = 1;

  private ProxySettings() {
  }

  public static int defaultProxyFlags() {
    return USE_SYSTEM_SELECTOR;
  }

  /** The proxy as host:port, or null for a direct connection. */
  public static String resolveProxy(String host, Properties properties, int flags) {
    String proxyHost = properties == null ? null : properties.getProperty("socksProxyHost");
    if (proxyHost != null && !proxyHost.isEmpty()) {
      return proxyHost + ":" + properties.getProperty("socksProxyPort", "1080");
    }
    if ((flags & USE_SYSTEM_SELECTOR) != 0 && ProxySelector.getDefault() != null) {
      List<Proxy> proxies = ProxySelector.getDefault().select(URI.create("socket://" + host));
      for (Proxy proxy : proxies) {
        if (proxy.type() == Proxy.Type.SOCKS && proxy.address() instanceof InetSocketAddress) {
          InetSocketAddress address = (InetSocketAddress) proxy.address();
          return address.getHostString() + ":" + address.getPort();
        }
      }
    }
    return null;
  }
}
