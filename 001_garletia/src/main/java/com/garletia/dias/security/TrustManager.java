/*
 * Loads a key store file of the given type and turns its certificates into JSSE trust managers,
 * which decide which peer certificates to accept. Construction only creates the empty store and
 * the factory, so init must run before getTrustManagers. Here the password serves only to load the
 * file, since the trust factory needs no key password.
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
import javax.net.ssl.TrustManagerFactory;

public class TrustManager {
  private KeyStore keyStore;
  private TrustManagerFactory trustManagerFactory;

  public TrustManager(String keyStoreType) throws KeyStoreException, NoSuchAlgorithmException {
    keyStore = KeyStore.getInstance(keyStoreType);
    trustManagerFactory = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
  }

  public KeyStore getKeyStore() {
    return this.keyStore;
  }

  public void setKeyStore(KeyStore keyStore) {
    this.keyStore = keyStore;
  }

  public void init(String path, final char[] password) throws IOException, CertificateException,
      NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
    // A null password loads the store without checking its integrity. That is how the factory
    // calls this method for the truststore.
    this.keyStore.load(new FileInputStream(new File(path)), password);
    this.trustManagerFactory.init(this.keyStore);
  }

  public javax.net.ssl.TrustManager[] getTrustManagers() {
    return this.trustManagerFactory.getTrustManagers();
  }
}
