package com.garletia.dias.configurator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.dias.ChildJvm;
import com.garletia.stubs.provisioning.ProvisioningServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs AgentConfiguratorApp on temporary Mule homes against the provisioning stand-in. */
class AgentConfiguratorAppTest {

  private static final String PASSWORD = "agent-secret";
  private static final String ENABLED_OPTION = "-Danypoint.platform.config.analytics.agent.enabled=true";

  @TempDir
  static Path dir;
  private static ProvisioningServer server;
  private static Path home;
  private static String firstRun;
  private static String secondRun;

  /** The server and the agent of {@code home} each trust the other's certificate; the app runs twice on it. */
  @BeforeAll
  static void installAndRegisterTwice() throws Exception {
    home = muleHome("mule", "");
    keyPair("CN=localhost", dir.resolve("server.p12"), "-ext", "SAN=dns:localhost");
    keyPair("CN=agent-1", home.resolve("conf/mule-agent.jks"));
    trust(home.resolve("conf/mule-agent.jks"), dir.resolve("server-trust.p12"), "PKCS12");
    trust(dir.resolve("server.p12"), home.resolve("conf/truststore.jks"), "JKS");
    server = new ProvisioningServer(0, dir.resolve("server.p12").toString(), PASSWORD,
        dir.resolve("server-trust.p12").toString(), PASSWORD).start();
    write(home.resolve("conf/mule-agent.yml"), config(""));

    Path serviceData = dir.resolve("var-lib-filebeat");
    write(serviceData.resolve("registry/filebeat/log.json"), "{\"offset\":42}");
    System.setProperty("filebeat.service.data.path", serviceData.toString());
    firstRun = run(home.toString());
    secondRun = run(home.toString());
  }

  @AfterAll
  static void stop() {
    server.stop();
    for (String property : new String[] {"muleHome", "mule.home", "filebeat.service.data.path"}) {
      System.clearProperty(property);
    }
  }

  @Test
  void installsTheCollectorIntoTheMuleHomeOnce() throws Exception {
    assertArrayEquals(new String[] {"analytics-metrics-collector-mule4-1.1.0.jar"},
        home.resolve("server-plugins/mule-agent-plugin/lib").toFile().list());
    assertEquals("agent-1", read(home.resolve("am/config/server.id")));
    assertEquals("{\"offset\":42}", read(home.resolve(".mule/.am/filebeat/data/registry/filebeat/log.json")));
    List<String> added = Files.readAllLines(home.resolve("conf/wrapper.conf")).stream()
        .filter(line -> line.contains(ENABLED_OPTION)).collect(Collectors.toList());
    assertEquals(Collections.singletonList("wrapper.java.additional.3=" + ENABLED_OPTION), added);
  }

  @Test
  void registersWithTheProvisioningEndpoint() {
    for (String output : Arrays.asList(firstRun, secondRun)) {
      assertTrue(output.contains("Provisioning stand-in: 200 registered CN=agent-1"), output);
      assertTrue(output.contains("The Mule agent was configured successfully."), output);
    }
  }

  @Test
  void writesTheAgentCertificatesAfterRegistration() throws Exception {
    Path certs = home.resolve("am/config/certs");
    try (InputStream in = Files.newInputStream(certs.resolve("mule-agent.crt"))) {
      X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
      assertEquals("CN=agent-1", certificate.getSubjectX500Principal().getName());
    }
    assertTrue(read(certs.resolve("mule-agent.key")).startsWith("-----BEGIN PRIVATE KEY-----\n"));
    assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(certs.resolve("mule-agent.key")));
    assertTrue(read(certs.resolve("mule-agent-chain.crt")).startsWith("-----BEGIN CERTIFICATE-----\n"));
  }

  /** An agent whose certificate the server does not trust (on-prem: the server's certificate is not checked). */
  @Test
  void untrustedAgentIsUnauthorized() throws Exception {
    Path intruder = muleHome("intruder", config("    onPrem: true\n"));
    keyPair("CN=intruder", intruder.resolve("conf/mule-agent.jks"));

    String output = run(intruder.toString());
    assertTrue(output.contains("Provisioning stand-in: 401 client certificate not trusted"), output);
    assertTrue(output.contains("Unauthorized: the provisioning endpoint did not accept"), output);
    assertFalse(Files.exists(intruder.resolve("am/config/certs")));
  }

  @Test
  void refusesWhatIsNoMule4Home() throws Exception {
    assertTrue(run().contains("No Mule home given."));
    assertTrue(run(home.resolve("conf/wrapper.conf").toString()).contains("The given Mule home is not a directory."));
    Path mule3 = dir.resolve("mule3");
    write(mule3.resolve("lib/mule/mule-core-3.9.0.jar"), "");
    assertTrue(run(mule3.toString()).contains("No am agent support for Mule version '3.9.0'"));
    Path empty = Files.createDirectories(dir.resolve("empty"));
    assertTrue(run(empty.toString()).contains("Invalid Mule home: lib/mule not found"));
  }

  /** The configuration checks end the program (System.exit(-1)), so these run in their own JVM. */
  @Test
  void stopsOnIncompleteAgentConfiguration() throws Exception {
    List<String> options = Collections.singletonList("-Dfilebeat.service.data.path=" + dir.resolve("no-filebeat"));
    Path missing = muleHome("missing", "globalConfiguration:\n  proxyConfiguration:\n    host: localhost\n");
    ChildJvm result = ChildJvm.run(AgentConfiguratorApp.class, options, missing.toString());
    assertEquals(255, result.exitCode, result.output);
    assertTrue(result.output.contains("- KeyStore password is missing"), result.output);
    assertTrue(result.output.contains("- Authentication proxy endpoint is missing"), result.output);

    Path proxy = muleHome("proxy", config("  proxyConfiguration:\n    host: localhost\n"));
    Files.copy(home.resolve("conf/mule-agent.jks"), proxy.resolve("conf/mule-agent.jks"));
    result = ChildJvm.run(AgentConfiguratorApp.class, options, proxy.toString());
    assertEquals(255, result.exitCode, result.output);
    assertTrue(result.output.contains("- Proxy port is missing"), result.output);
    assertFalse(result.output.contains("Provisioning stand-in"), result.output);
  }

  /** The HTTP client is closed also when the request fails, so the program ends by itself. */
  @Test
  void endsAfterAFailedRegistrationRequest() throws Exception {
    Path closed = muleHome("closed", config("    onPrem: true\n").replace(":" + server.getPort(), ":1"));
    Files.copy(home.resolve("conf/mule-agent.jks"), closed.resolve("conf/mule-agent.jks"));
    ChildJvm result = ChildJvm.run(AgentConfiguratorApp.class,
        Collections.singletonList("-Dfilebeat.service.data.path=" + dir.resolve("no-filebeat")), closed.toString());
    assertEquals(0, result.exitCode, result.output);
    assertTrue(result.output.contains("Unexpected error while configuring the agent."), result.output);
    assertTrue(result.output.contains("ConnectException"), result.output);
  }

  /** mule-agent.yml for the agent key made by {@link #keyPair}; {@code more} is added to the end. */
  private static String config(String more) {
    return "globalConfiguration:\n"
        + "  security:\n"
        + "    keyStorePassword: " + PASSWORD + "\n"
        + "  authenticationProxy:\n"
        + "    endpoint: https://localhost:" + server.getPort() + "\n"
        + more;
  }

  /** A Mule 4 home with a newer collector jar in am/lib than the one installed. */
  private static Path muleHome(String name, String agentYml) throws Exception {
    Path muleHome = dir.resolve(name);
    write(muleHome.resolve("lib/mule/mule-core-4.9.0.jar"), "");
    write(muleHome.resolve("am/lib/analytics-metrics-collector-mule4-1.1.0.jar"), "collector 1.1.0");
    write(muleHome.resolve("server-plugins/mule-agent-plugin/lib/analytics-metrics-collector-mule4-1.0.0.jar"), "1.0.0");
    write(muleHome.resolve("conf/wrapper.conf"),
        "wrapper.java.additional.1=-Dmule.home=%MULE_HOME%\nwrapper.java.additional.2=-XX:+UseG1GC\n");
    write(muleHome.resolve("conf/mule-agent.yml"), agentYml);
    return muleHome;
  }

  private static void keyPair(String subject, Path keyStore, String... more) throws Exception {
    ChildJvm.tool("keytool", Stream.concat(Stream.of("-genkeypair", "-keyalg", "RSA", "-alias", "key", "-dname", subject,
        "-validity", "2", "-keystore", keyStore.toString(), "-storepass", PASSWORD), Stream.of(more)).toArray(String[]::new));
  }

  /** Adds the certificate of {@code keyStore}'s key to {@code trustStore}. */
  private static void trust(Path keyStore, Path trustStore, String trustStoreType) throws Exception {
    Path certificate = dir.resolve(keyStore.getFileName() + ".cer");
    ChildJvm.tool("keytool", "-exportcert", "-alias", "key", "-keystore", keyStore.toString(), "-storepass", PASSWORD,
        "-file", certificate.toString());
    ChildJvm.tool("keytool", "-importcert", "-noprompt", "-alias", keyStore.getFileName().toString(),
        "-file", certificate.toString(), "-keystore", trustStore.toString(), "-storetype", trustStoreType,
        "-storepass", PASSWORD);
  }

  private static String run(String... args) {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    PrintStream capture = new PrintStream(buffer, true);
    System.setOut(capture);
    System.setErr(capture);
    try {
      AgentConfiguratorApp.main(args);
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return new String(buffer.toByteArray());
  }

  private static void write(Path file, String text) throws Exception {
    Files.createDirectories(file.getParent());
    Files.write(file, text.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(Path file) throws Exception {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }
}
