/*
 * Contract for sending JSON POST and PUT requests to an authentication server and getting back the
 * finished response. One POST overload routes the request through a proxy, and close releases the
 * underlying HTTP client.
 */
package com.garletia.dias.service;

import java.io.Closeable;
import java.util.Collection;
import java.util.Map;

import org.asynchttpclient.Response;
import org.asynchttpclient.proxy.ProxyServer;

public interface AuthenticationProxyClient extends Closeable {

  <T> Response post(
      final String path,
      final T body,
      final Map<CharSequence, Collection<String>> headers);

  <T> Response post(final String path);

  <T> Response post(final String path, final ProxyServer proxyServer);

  <T> Response put(
      final String path,
      final T body,
      final Map<CharSequence, Collection<String>> headers);

  <T> Response put(final String path, final T body);

  /**
   * Redeclared without IOException, so callers need no checked-exception handling when closing.
   */
  @Override
  void close();
}
