/*
 * Exports the agent keystore's certificate chain and private key as three PEM text files in the
 * agent certs folder, creating the folder if needed. processCertificates reads everything through
 * DefaultCertificateDetails, writes the first chain entry alone, then the key, then the whole
 * chain. pem turns DER bytes into Base64-armoured text, and write stores that text as UTF-8.
 */
package com.garletia.dias.mule.agent;

import com.garletia.dias.service.DefaultAuthenticationProxyFactory;
import com.garletia.dias.util.ConsoleLogger;
import com.garletia.dias.util.MuleHomePath;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.Base64;

/**
 * Writes the agent's certificate, private key and certificate chain from conf/mule-agent.jks as PEM
 * files under am/config/certs, where the log shipper takes them for its mutual TLS.
 */
public class CertificateProcessor {

  public static final String CERTIFICATE_PEM = "mule-agent.crt";
  public static final String PRIVATE_KEY_PEM = "mule-agent.key";
  public static final String CHAIN_PEM = "mule-agent-chain.crt";

  public void processCertificates() throws IOException, GeneralSecurityException {
    DefaultCertificateDetails details = new DefaultCertificateDetails(DefaultAuthenticationProxyFactory.JKS);
    Path certsPath = MuleHomePath.getAMCertsPath();
    Files.createDirectories(certsPath);

    // The first chain entry is taken as the agent's own certificate and becomes the
    // single-certificate file; an empty chain would throw at chain[0].
    Certificate[] chain = details.getCertChain();
    StringBuilder chainPem = new StringBuilder();
    for (Certificate certificate : chain) {
      chainPem.append(pem("CERTIFICATE", certificate.getEncoded()));
    }
    write(certsPath.resolve(CERTIFICATE_PEM), pem("CERTIFICATE", chain[0].getEncoded()));
    Path keyFile = certsPath.resolve(PRIVATE_KEY_PEM);
    if (keyFile.getFileSystem().supportedFileAttributeViews().contains("posix")) {
      // the unencrypted key is readable by its owner only, from the moment it is created
      Files.deleteIfExists(keyFile);
      Files.createFile(keyFile, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
    }
    // Files.write truncates the file created above rather than recreating it, so the owner-only
    // permissions set at creation stay; without POSIX support the file gets default permissions.
    write(keyFile, pem("PRIVATE KEY", details.getPrivateKey().getEncoded()));
    write(certsPath.resolve(CHAIN_PEM), chainPem.toString());
    ConsoleLogger.info("Agent certificates written to " + certsPath);
  }

  private static String pem(String type, byte[] der) {
    // The MIME encoder breaks lines at 64 characters with a bare newline, e.g. 100 DER bytes give
    // 136 characters, split as 64, 64 and 8.
    String body = Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der);
    // The encoder adds no trailing newline, so one is added before the END line, and each block
    // ends with a newline so chain blocks concatenate cleanly.
    return "-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n";
  }

  private static void write(Path file, String text) throws IOException {
    Files.write(file, text.getBytes(StandardCharsets.UTF_8));
  }
}
