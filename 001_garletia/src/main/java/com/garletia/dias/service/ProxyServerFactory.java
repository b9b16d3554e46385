/*
 * Builds an async-http-client proxy builder for a host and port, with the user and password
 * attached through Basic authentication.
 */
package com.garletia.dias.service;

import org.asynchttpclient.Realm;
import org.asynchttpclient.proxy.ProxyServer;

public class ProxyServerFactory {

  public ProxyServer.Builder create(
      final String proxyHost,
      final Integer proxyPort,
      final String proxyUser,
      final String proxyPassword) {
    Realm.Builder realm = buildProxyAuth(proxyUser, proxyPassword);
    // The builder is returned unbuilt, so callers can still change it.
    return new ProxyServer.Builder(proxyHost, proxyPort).setRealm(realm);
  }

  private Realm.Builder buildProxyAuth(final String proxyUser, final String proxyPassword) {
    // Basic sends the credentials base64-encoded, not encrypted, in the proxy authorization
    // header.
    return new Realm.Builder(proxyUser, proxyPassword).setScheme(Realm.AuthScheme.BASIC);
  }
}
