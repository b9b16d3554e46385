/*
 * Loads the agent's private key and certificate chain once, in the constructor. It first reads the
 * keystore password from conf/mule-agent.yml, then opens conf/mule-agent.jks with it and takes the
 * first key entry found. If the password is missing, the constructor returns with both fields
 * null, and getServerId then returns null. Any read or parse failure, or a keystore with no key
 * entry, ends in AgentConfiguratorException.
 */
package com.garletia.dias.mule.agent;

import com.garletia.dias.exception.AgentConfiguratorException;
import com.garletia.dias.service.DefaultAuthenticationProxyFactory;
import com.garletia.dias.util.MuleHomePath;

import java.io.InputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * The agent's key, certificate chain and server id from conf/mule-agent.jks, opened with the keystore
 * password of conf/mule-agent.yml (nothing is loaded while that password is missing).
 */
public class DefaultCertificateDetails {

  private Key privateKey;
  private Certificate[] certChain;

  public DefaultCertificateDetails(String keyStoreType) {
    try {
      // The YAML file is decoded with the platform default charset.
      String password = new MuleAgentConfig(new String(
          Files.readAllBytes(MuleHomePath.getConfigPath("mule-agent.yml")))).getKeyStorePassword();
      if (password == null) {
        // Returning here skips the throw at the end, leaving both fields null instead of failing.
        return;
      }
      KeyStore keyStore = KeyStore.getInstance(keyStoreType);
      try (InputStream in = Files.newInputStream(
          MuleHomePath.getConfigPath(DefaultAuthenticationProxyFactory.MULE_AGENT_JKS))) {
        keyStore.load(in, password.toCharArray());
      }
      // Only the first key entry, in the keystore's alias order, is used. Certificate-only entries
      // are passed over.
      for (String alias : Collections.list(keyStore.aliases())) {
        if (keyStore.isKeyEntry(alias)) {
          // The key is opened with the same password as the store.
          privateKey = keyStore.getKey(alias, password.toCharArray());
          certChain = keyStore.getCertificateChain(alias);
          // Returning here skips the "No key entry" throw below.
          return;
        }
      }
    } catch (Exception e) {
      // Covers any failure inside the try, including unreadable files, bad YAML, a wrong password
      // or an unknown keystore type.
      throw new AgentConfiguratorException(
          "Cannot read " + DefaultAuthenticationProxyFactory.MULE_AGENT_JKS + ": " + e);
    }
    throw new AgentConfiguratorException("No key entry in " + DefaultAuthenticationProxyFactory.MULE_AGENT_JKS);
  }

  public Key getPrivateKey() {
    return privateKey;
  }

  public Certificate[] getCertChain() {
    return certChain;
  }

  /** The common name (CN) of the agent certificate's subject. */
  public String getServerId() {
    if (certChain == null) {
      return null;
    }
    try {
      // The entity's own certificate comes first in a KeyStore chain. Its subject is in RFC 2253
      // form, so "CN=server-1,O=Org" yields "server-1".
      String subject = ((X509Certificate) certChain[0]).getSubjectX500Principal().getName();
      for (Rdn rdn : new LdapName(subject).getRdns()) {
        if ("CN".equalsIgnoreCase(rdn.getType())) {
          return rdn.getValue().toString();
        }
      }
      // A subject without a CN gives null.
      return null;
    } catch (Exception e) {
      throw new AgentConfiguratorException("Cannot read the agent certificate's subject: " + e);
    }
  }
}
