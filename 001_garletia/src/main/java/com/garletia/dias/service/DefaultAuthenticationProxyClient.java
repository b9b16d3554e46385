/*
 * Sends JSON requests to the authentication server over one asynchronous HTTP client and blocks on
 * each future, so callers get a finished Response. Paths are resolved against the base URI
 * supplied by the factory. When the agent config enables traffic inspection, the proxied POST
 * attaches a bearer JWT. That token is signed with the agent's private key and carries its
 * certificate chain, both taken from certificate details loaded at construction. Interruption and
 * execution failures are logged and rethrown unchecked.
 */
package com.garletia.dias.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.dias.mule.agent.DefaultCertificateDetails;
import com.garletia.dias.mule.agent.MuleAgentConfig;
import com.garletia.dias.util.ConsoleLogger;

import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.net.URI;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.Request;
import org.asynchttpclient.Response;
import org.asynchttpclient.proxy.ProxyServer;

public final class DefaultAuthenticationProxyClient implements AuthenticationProxyClient {
  private final URI baseUrl;
  private final AsyncHttpClient client;
  private final ObjectMapper objectMapper;
  /**
   * Built with the JKS type. generateAuthHeader reads its private key, certificate chain and
   * server id.
   */
  private final DefaultCertificateDetails certificateDetails;
  private final MuleAgentConfig muleAgentConfig;

  /**
   * The proxied post also looks this key up, so headers must use this exact String to be
   * recognised.
   */
  private static final String AUTHENTICATION_HTTP_HEADER_NAME = "Authorization";
  private static final String BEARER_TOKEN_PREFIX = "Bearer ";

  DefaultAuthenticationProxyClient(final URI baseUrl,
      final AsyncHttpClient client,
      final ObjectMapper objectMapper,
      final MuleAgentConfig muleAgentConfig) {
    this.baseUrl = baseUrl;
    this.client = client;
    this.objectMapper = objectMapper;
    certificateDetails = new DefaultCertificateDetails(DefaultAuthenticationProxyFactory.JKS);
    this.muleAgentConfig = muleAgentConfig;
  }

  @Override
  public <T> Response post(final String path,
      final T body,
      final Map<CharSequence, Collection<String>> headers) {
    try {
      String url = baseUrl.resolve(path).toString();
      // Caller headers are set first, and Content-Type is then set so it replaces any caller
      // value.
      Request request = client.preparePost(url)
          .setHeaders(headers)
          .setHeader("Content-Type", "application/json")
          .build();

      // Builds a curl-style echo of the request for the log only. Each value of a multi-valued
      // header becomes its own -H option.
      StringBuilder curlCommand = new StringBuilder("curl -X POST \"" + url + "\"");
      for (Map.Entry<CharSequence, Collection<String>> entry : headers.entrySet()) {
        for (String value : entry.getValue()) {
          // the authentication token is masked so it does not end up in the log
          String shownValue =
              AUTHENTICATION_HTTP_HEADER_NAME.equalsIgnoreCase(String.valueOf(entry.getKey()))
                  ? "***"
                  : value;
          curlCommand.append(" -H \"").append(entry.getKey()).append(": ").append(shownValue)
              .append("\"");
        }
      }

      curlCommand.append(" -H \"Content-Type: application/json\"");
      ConsoleLogger.info("Executing cURL: " + curlCommand);

      // get blocks the calling thread until the response arrives, and failures surface as
      // ExecutionException below.
      return client.executeRequest(request).get();
    } catch (InterruptedException e) {
      ConsoleLogger.warn(
          "There was an error retrieving the response from a post request to the authentication server.");
      // Both failures are rethrown unchecked, so the interface needs no throws clause.
      throw new RuntimeException(e);
    } catch (ExecutionException e) {
      ConsoleLogger.warn(
          "There was an error executing a post request to the authentication server.");
      throw new RuntimeException(e);
    }
  }

  @Override
  public <T> Response post(final String path) {
    // Passes an empty header map through the full post, so the request carries only Content-Type.
    return post(path, new Object(), new HashMap<>(0));
  }

  @Override
  public <T> Response post(final String path, final ProxyServer proxyServer) {
    // Without traffic inspection the map stays empty. The overload below then logs the missing
    // Authorization header but still sends the request.
    Map<CharSequence, Collection<String>> headers = new HashMap<>(0);
    if (muleAgentConfig.isTrafficInspectionEnabled()) {
      headers.putAll(generateAuthHeader(certificateDetails));
    }
    return post(path, proxyServer, headers);
  }

  public <T> Response post(final String path,
      final ProxyServer proxyServer,
      final Map<CharSequence, Collection<String>> headers) {
    try {
      ConsoleLogger.info("Posting a request to the authentication server " + path
          + " through proxy " + proxyServer.getHost() + ":" + proxyServer.getPort());
      // These checks only log. The values are joined, so a single value of exactly "Bearer " is
      // reported as an empty token and a missing header as a warning, and the request is sent
      // either way.
      if (!headers.isEmpty() && headers.containsKey(AUTHENTICATION_HTTP_HEADER_NAME)) {
        String bearerToken = String.join("", headers.get(AUTHENTICATION_HTTP_HEADER_NAME));
        if (bearerToken.startsWith(BEARER_TOKEN_PREFIX) && bearerToken.equals(BEARER_TOKEN_PREFIX)) {
          ConsoleLogger.error("Empty authentication token.");
        }
      }
      else{
        ConsoleLogger.warn("Missing the authentication header " + AUTHENTICATION_HTTP_HEADER_NAME);
      }
      // Unlike the unproxied post, this request goes through proxyServer and is not echoed as
      // curl.
      return client.preparePost(baseUrl.resolve(path).toString())
          .setHeaders(headers)
          .setHeader("Content-Type", "application/json")
          .setProxyServer(proxyServer)
          .execute()
          .get();
    } catch (InterruptedException e) {
      ConsoleLogger.warn(
          "There was an error retrieving the response from a post request to the authentication server.");
      throw new RuntimeException(e);
    } catch (ExecutionException e) {
      ConsoleLogger.warn(
          "There was an error executing a post request to the authentication server.");
      throw new RuntimeException(e);
    }
  }

  /**
   * Signs a fresh JWT on every call, so each inspected proxied request gets a token with its own
   * lifetime.
   */
  public Map<CharSequence, Collection<String>> generateAuthHeader(DefaultCertificateDetails certificates){
    Map<CharSequence, Collection<String>> authHeader = new HashMap<>();
    Key privateKey = certificates.getPrivateKey();
    Certificate[] certificatesChain = certificates.getCertChain();
    String muleServerId = certificates.getServerId();

    String jwt = generateJWT(privateKey, certificatesChain, muleServerId);
    authHeader.put(AUTHENTICATION_HTTP_HEADER_NAME, Collections.singletonList(BEARER_TOKEN_PREFIX + jwt));

    return authHeader;
  }

  private String generateJWT(Key privateKey, Certificate[] certificateChain, String muleServerId) {
    List<String> x5cList = new ArrayList<>();

    try {
      // Each certificate is DER-encoded and then Base64-encoded, in chain order, into the x5c
      // claim.
      for (Certificate certificate : certificateChain) {
        X509Certificate x509Certificate = (X509Certificate) certificate;
        String encodedCert = Base64.getEncoder().encodeToString(x509Certificate.getEncoded());
        x5cList.add(encodedCert);
      }
    } catch (CertificateEncodingException e) {
      ConsoleLogger.error("Failed to B64 encoded the client certificate" + e);
    }
    // The token is issued now, expires 300000 ms (5 minutes) later and is valid from 3 minutes
    // earlier, so a server whose clock lags by up to 3 minutes still accepts it. jjwt picks the
    // signature algorithm from the key type.
    return Jwts.builder()
        .setSubject(muleServerId)
        .setIssuer("mule-agent")
        .setIssuedAt(new Date(System.currentTimeMillis()))
        .setExpiration(new Date(System.currentTimeMillis() + 5 * 60 * 1000))
        .setNotBefore(new Date(System.currentTimeMillis() - 3 * 60 * 1000))
        .claim("x5c", x5cList)
        .signWith(privateKey)
        .compact();
  }

  @Override
  public <T> Response put(final String path,
      final T body,
      final Map<CharSequence, Collection<String>> headers) {
    try {
      // The body is serialised to JSON with the injected ObjectMapper before sending, and a
      // serialisation failure is reported separately below.
      return client.preparePut(baseUrl.resolve(path).toString())
          .setBody(objectMapper.writeValueAsString(body))
          .setHeaders(headers)
          .setHeader("Content-Type", "application/json")
          .execute()
          .get();
    } catch (JsonProcessingException e) {
      ConsoleLogger.warn("There was an error serializing the request body.");
      throw new RuntimeException(e);
    } catch (InterruptedException e) {
      ConsoleLogger.warn(
          "There was an error retrieving the response from a put request to the authentication server.");
      throw new RuntimeException(e);
    } catch (ExecutionException e) {
      ConsoleLogger.warn(
          "There was an error executing a put request to the authentication server.");
      throw new RuntimeException(e);
    }
  }

  @Override
  public <T> Response put(final String path, final T body) {
    return put(path, body, new HashMap<>(0));
  }

  @Override
  public void close() {
    try {
      // Releases the client's connections, after which this instance can no longer send requests.
      this.client.close();
    } catch (IOException e) {
      ConsoleLogger.warn("The connection could not be closed.");
      throw new RuntimeException(e);
    }
  }
}
