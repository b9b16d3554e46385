// Stand-in for the provisioning endpoint (authentication proxy) the agent configurator registers with.
package com.garletia.stubs.provisioning;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPS server on localhost answering {@code POST /dias/provisioning/register/api/v1}: 200 when the
 * client certificate is trusted by its truststore, 401 when there is none or it is not trusted.
 */
public class ProvisioningServer {

  public static final String REGISTER_PATH = "/dias/provisioning/register/api/v1";

  private final HttpsServer server;
  private final X509TrustManager clientTrust;

  /** Keystore with the server's key (its certificate names localhost) and truststore with the client certificates to accept. */
  public ProvisioningServer(int port, String keyStore, String keyStorePassword, String trustStore, String trustStorePassword)
      throws IOException, GeneralSecurityException {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(load(keyStore, keyStorePassword), keyStorePassword.toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(load(trustStore, trustStorePassword));
    clientTrust = (X509TrustManager) tmf.getTrustManagers()[0];

    // the handshake takes any client certificate; the handler decides whether it is trusted
    SSLContext sslContext = SSLContext.getInstance("TLS");
    sslContext.init(kmf.getKeyManagers(), new TrustManager[] {new AnyClient()}, null);
    server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
      @Override
      public void configure(HttpsParameters params) {
        SSLParameters sslParameters = getSSLContext().getDefaultSSLParameters();
        sslParameters.setWantClientAuth(true);
        params.setSSLParameters(sslParameters);
      }
    });
    server.createContext(REGISTER_PATH, this::register);
  }

  public ProvisioningServer start() {
    server.start();
    System.out.println("Provisioning stand-in listening on https://localhost:" + getPort());
    return this;
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void register(HttpExchange exchange) throws IOException {
    int status;
    String answer;
    if (!"POST".equals(exchange.getRequestMethod())) {
      status = 405;
      answer = "only POST";
    } else {
      try {
        X509Certificate[] chain = (X509Certificate[]) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
        clientTrust.checkClientTrusted(chain, chain[0].getPublicKey().getAlgorithm());
        status = 200;
        answer = "registered " + chain[0].getSubjectX500Principal().getName()
            + (exchange.getRequestHeaders().containsKey("Authorization") ? " (with a bearer token)" : "");
      } catch (SSLPeerUnverifiedException e) {
        status = 401;
        answer = "no client certificate";
      } catch (GeneralSecurityException e) {
        status = 401;
        answer = "client certificate not trusted";
      }
    }
    System.out.println("Provisioning stand-in: " + status + " " + answer);
    byte[] body = answer.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static KeyStore load(String path, String password) throws IOException, GeneralSecurityException {
    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    try (InputStream in = Files.newInputStream(Paths.get(path))) {
      keyStore.load(in, password.toCharArray());
    }
    return keyStore;
  }

  /** Usage: ProvisioningServer &lt;port&gt; &lt;keystore&gt; &lt;keystore password&gt; &lt;truststore&gt; &lt;truststore password&gt; */
  public static void main(String[] args) throws Exception {
    new ProvisioningServer(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4]).start();
  }

  private static final class AnyClient implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }
}
