/*
 * Builds the authentication-proxy client for the agent. It loads the agent's key store from the
 * Mule config directory as the TLS client identity and chooses trust managers. It then wraps a
 * TLSv1.2 SSLContext in an asynchronous HTTP client. On-prem configs get a trust manager that
 * accepts every server certificate. Otherwise the truststore in the config directory is used when
 * MuleAgentSetup reports one, and the JDK default trust when it does not.
 */
package com.garletia.dias.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.dias.mule.agent.MuleAgentConfig;
import com.garletia.dias.mule.agent.MuleAgentSetup;
import com.garletia.dias.security.KeyManager;
import com.garletia.dias.util.MuleHomePath;

import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.JdkSslContext;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;

public class DefaultAuthenticationProxyFactory {

  /**
   * The same key store type is used by DefaultAuthenticationProxyClient for its certificate
   * details.
   */
  public static final String JKS = "JKS";
  public static final String MULE_AGENT_JKS = "mule-agent.jks";
  private static final String TRUSTSTORE_JKS = "truststore.jks";
  private static final String ALTERNATIVE_TRUSTSTORE_JKS = "anypoint-truststore.jks";

  public AuthenticationProxyClient create(final String keyStorePassword,
      final ObjectMapper objectMapper,
      final URI endpoint,
      MuleAgentConfig muleAgentConfig) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, IOException, KeyManagementException {

    // This is the JVM's default key store type, which may differ from the JKS type used for the
    // truststore.
    KeyManager km = new KeyManager(KeyStore.getDefaultType());
    // A missing file or wrong store password fails with IOException, and a wrong key password
    // fails with UnrecoverableKeyException, so create builds no client in either case.
    km.init(MuleHomePath.getConfigPath(MULE_AGENT_JKS).toString(), keyStorePassword);


    final SecureRandom secureRandom = new SecureRandom();
    final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

    final TrustManager[] trustManagers = muleAgentConfig.isOnPrem()
        ? getDummyTrustManager()
        : getTrustManagers();

    // A null trust manager array makes SSLContext.init fall back to the JDK's default trust
    // managers.
    sslContext.init(
        km.getKeyManagers(),
        trustManagers,
        secureRandom);

    // The true flag marks this JdkSslContext as a client context built from the SSLContext above,
    // whose key managers present the agent certificate.
    final DefaultAsyncHttpClientConfig.Builder builder = new DefaultAsyncHttpClientConfig.Builder()
        .setSslContext(
            new JdkSslContext(
                sslContext,
                true,
                ClientAuth.REQUIRE));
    final AsyncHttpClient client = new DefaultAsyncHttpClient(builder.build());
    return new DefaultAuthenticationProxyClient(endpoint, client, objectMapper, muleAgentConfig);
  }

  private TrustManager[] getTrustManagers()
      throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException, UnrecoverableKeyException {
    // Returning null selects the JDK default trust rather than an empty trust set.
    if (!MuleAgentSetup.isTrustStore()) {
      return null;
    }

    com.garletia.dias.security.TrustManager tm =
        new com.garletia.dias.security.TrustManager(
            JKS);
    // A null password loads the truststore without an integrity check. Only certificates are read,
    // so no key password applies.
    tm.init(getTrustStorePath().toString(), null);

    return tm.getTrustManagers();
  }

  /**
   * Prefers truststore.jks and falls back to anypoint-truststore.jks in the config directory. If
   * neither exists, the IOException propagates out of create.
   */
  private Path getTrustStorePath() throws IOException {
    Path defaultPath = MuleHomePath.getConfigPath(TRUSTSTORE_JKS);
    if (Files.exists(defaultPath)) {
      return defaultPath;
    }
    Path alternativePath = MuleHomePath.getConfigPath(ALTERNATIVE_TRUSTSTORE_JKS);
    if (Files.exists(alternativePath)) {
      return alternativePath;
    }
    throw new IOException(String.format("%s or %s not found.", TRUSTSTORE_JKS,
        ALTERNATIVE_TRUSTSTORE_JKS));
  }

  /*
   * Trust manager that accepts every certificate; used for on-prem deployments. */
  private TrustManager[] getDummyTrustManager() {
      return new TrustManager[]{
              new X509ExtendedTrustManager() {
                  @Override
                  public X509Certificate[] getAcceptedIssuers() {
                      return new X509Certificate[0];
                  }
                  @Override
                  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

                  @Override
                  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

                  @Override
                  public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                      // Trust engine-based server certificates
                  }

                  @Override
                  public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                      // Trust socket-based server certificates
                  }

                  @Override
                  public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                      // Trust engine-based client certificates
                  }

                  @Override
                  public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                      // Trust socket-based client certificates
                  }
              }
      };
  }
}
