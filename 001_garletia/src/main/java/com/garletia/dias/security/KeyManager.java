/*
 * Loads a key store of the given type from a file and builds JSSE key managers from it, which
 * supply the client identity for an SSL context. The constructor only creates an empty store and a
 * factory for the platform default algorithm. init must run before getKeyManagers, because an
 * uninitialized factory throws IllegalStateException.
 */
package com.garletia.dias.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;

public class KeyManager {
  private KeyStore keyStore;
  private KeyManagerFactory keyManagerFactory;

  public KeyManager(String keyStoreType) throws KeyStoreException, NoSuchAlgorithmException {
    keyStore = KeyStore.getInstance(keyStoreType);
    keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
  }

  public KeyStore getKeyStore() {
    return this.keyStore;
  }

  /**
   * The key managers stay built from the store that init loaded; a store set later takes effect
   * only after init runs again.
   */
  public void setKeyStore(KeyStore keyStore) {
    this.keyStore = keyStore;
  }

  public void init(String path, String keyStorePassword) throws IOException, CertificateException,
      NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
    final char[] password = keyStorePassword.toCharArray();
    this.keyStore.load(new FileInputStream(new File(path)), password);
    // The same password both opens the store file and recovers the private keys inside it.
    this.keyManagerFactory.init(this.keyStore, password);
  }

  public javax.net.ssl.KeyManager[] getKeyManagers() {
    return this.keyManagerFactory.getKeyManagers();
  }

}
