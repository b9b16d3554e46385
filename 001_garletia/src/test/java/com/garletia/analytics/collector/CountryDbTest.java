/*
 * Checks that the collector downloads a gzipped MaxMind country database from a local HTTP server,
 * keeps it only when its MD5 matches the configured checksum, and then tags api_country_metric
 * records with countries. Each test serves the gzip of a hand-built two-country database, points a
 * fresh collector's runtime config at it, and writes a minimal mule-agent.yml before start.
 * Because the database's tree has one node, the first address bit alone picks the country.
 */
package com.garletia.analytics.collector;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.analytics.collector.agent.RunningCollector;
import com.garletia.analytics.collector.config.model.RuntimeConfig;
import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;
import com.garletia.mule.runtime.gw.api.analytics.RequestDisposition;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The country database comes from runtimeConfig.apiMetrics' URL, checked by MD5; api_country then has countries. */
class CountryDbTest {

  /**
   * The tests expect the download under this same name in .mule/.am/country, with a .tmp suffix
   * while it is unchecked.
   */
  private static final String DB_FILE = "Anypoint-Country_20250101.zip";
  /** A country database: addresses with first bit 0 are in GB, the others in JP. */
  private static final byte[] DB = countryDb("GB", "JP");

  private HttpServer server;

  @BeforeEach
  void serveTheDatabase() throws Exception {
    // The server sends the gzip, while the checksum in the first test is taken over the
    // uncompressed DB bytes.
    ByteArrayOutputStream gzip = new ByteArrayOutputStream();
    try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
      out.write(DB);
    }
    // Port 0 lets the system pick a free port; collector() reads it back through getAddress().
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/country/", exchange -> {
      // The known length is sent, so the response is not chunked; every path under /country/ gets
      // the same bytes.
      exchange.sendResponseHeaders(200, gzip.size());
      exchange.getResponseBody().write(gzip.toByteArray());
      exchange.close();
    });
    server.start();
  }

  @AfterEach
  void stopServer() {
    // stop(0) closes the server at once without waiting for open exchanges.
    server.stop(0);
  }

  private RunningCollector collector(String checksum) throws Exception {
    RuntimeConfig runtimeConfig = RunningCollector.runtimeConfig();
    runtimeConfig.getApiMetrics().setCountryDbDownloadUrl(
        "http://localhost:" + server.getAddress().getPort() + "/country/" + DB_FILE);
    runtimeConfig.getApiMetrics().setCountryDbChecksum(checksum);
    // No application is passed; the events delivered below carry their own app name.
    RunningCollector collector = new RunningCollector(Collections.<String, String>emptyMap(), runtimeConfig, null);
    Path home = collector.muleHome;
    Files.createDirectories(home.resolve("conf"));
    // The minimal agent file goes into the collector's Mule home before each test starts the host.
    Files.write(home.resolve("conf/mule-agent.yml"), "globalConfiguration: {}\n".getBytes(StandardCharsets.UTF_8));
    return collector;
  }

  @Test
  void downloadsTheDatabaseAndReportsTheClientsCountries() throws Exception {
    // %032x keeps leading zero digits that BigInteger would drop: a digest starting with byte 0x0A
    // renders as 0a..., not a....
    String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(DB)));
    try (RunningCollector collector = collector(md5)) {
      collector.host.start();
      Path db = collector.muleHome.resolve(".mule/.am/country").resolve(DB_FILE);
      // The lookups below need the checked database on disk, so the test waits for the final file
      // before sending events.
      RunningCollector.await("the country database", () -> Files.exists(db));

      assertTrue(collector.host.deliver(httpEvent("e-1", "10.1.2.3")));
      assertTrue(collector.host.deliver(httpEvent("e-2", "192.0.2.10")));
      String v2 = "_v2_metric.log";
      for (String country : new String[] {"GB", "JP"}) {
        collector.awaitLine(v2, l -> l.contains("\"api_country_metric\"") && l.contains("\"app_id\":\"orders\"")
            && l.contains("\"country\":\"" + country + "\""));
      }
    }
  }

  @Test
  void checksumMismatchLeavesNoDatabase() throws Exception {
    // With this checksum the test expects the download to be rejected: the .tmp file appears, then
    // disappears, and the folder ends up empty.
    try (RunningCollector collector = collector("00000000000000000000000000000000")) {
      collector.host.start();
      Path folder = collector.muleHome.resolve(".mule/.am/country");
      Path download = folder.resolve(DB_FILE + ".tmp");
      // Waiting for the .tmp file first keeps the next wait from passing before the download has
      // even begun.
      RunningCollector.await("the download", () -> Files.exists(download));
      RunningCollector.await("the check", () -> !Files.exists(download));
      assertArrayEquals(new String[0], folder.toFile().list());
    }
  }

  private static AnalyticsHttpEvent httpEvent(String id, String clientIp) {
    AnalyticsHttpEvent event = new AnalyticsHttpEvent();
    event.setEventId(id);
    event.setClientIp(clientIp);
    event.setVerb("GET");
    event.setPath("/orders");
    event.setStatusCode(200);
    event.setApiId(1001);
    event.setApiName("orders-api");
    event.setApiVersion("v1");
    event.setMuleAppName("orders");
    event.setRequestDisposition(RequestDisposition.PROCESSED);
    event.setReceivedTs("2025-01-01T10:00:00.000Z");
    event.setRepliedTs("2025-01-01T10:00:00.120Z");
    return event;
  }

  /**
   * A MaxMind DB (IPv4, 24-bit records) whose search tree is one node: the first address bit picks one of two
   * data records {country: {iso_code}}; then the metadata after its marker.
   */
  private static byte[] countryDb(String low, String high) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] first = countryRecord(low);
    byte[] second = countryRecord(high);
    // Worked: a GB record is 22 bytes, so left is 17, which points at data offset 17 - 1 - 16 = 0
    // (the first record), and right is 39, which points at offset 22 (the second record).
    int left = 1 + 16; // a record pointing at data: node count + 16-byte separator + offset in the data section
    int right = left + first.length;
    // Two 24-bit records are written big-endian, and write keeps only the low 8 bits, so left (17)
    // becomes 0, 0, 17.
    bytes(out, 0, left >> 8, left, 0, right >> 8, right);
    // These 16 zero bytes are the separator between the search tree and the data section that the
    // offsets above subtract.
    out.write(new byte[16], 0, 16);
    out.write(first, 0, first.length);
    out.write(second, 0, second.length);
    // Readers locate the metadata by searching for this marker followed by the text, so it must
    // come after the data section.
    bytes(out, 0xAB, 0xCD, 0xEF);
    out.write("MaxMind.com".getBytes(StandardCharsets.US_ASCII), 0, 11);
    out.write(0xE8); // map of 8 entries
    string(out, "node_count");
    bytes(out, 0xC1, 1); // uint32
    string(out, "record_size");
    bytes(out, 0xA1, 24); // uint16
    string(out, "ip_version");
    bytes(out, 0xA1, 4);
    string(out, "database_type");
    string(out, "GeoLite2-Country");
    string(out, "languages");
    bytes(out, 0, 4); // empty array (extended type 11)
    string(out, "binary_format_major_version");
    bytes(out, 0xA1, 2);
    string(out, "binary_format_minor_version");
    bytes(out, 0xA0);
    string(out, "build_epoch");
    bytes(out, 0, 2); // uint64 0 (extended type 9)
    return out.toByteArray();
  }

  private static void bytes(ByteArrayOutputStream out, int... values) {
    for (int value : values) {
      out.write(value);
    }
  }

  private static byte[] countryRecord(String isoCode) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A record is the nested map {country: {iso_code: code}}; for GB that is 1 + 8 + 1 + 9 + 3 =
    // 22 bytes.
    out.write(0xE1); // map of one entry
    string(out, "country");
    out.write(0xE1);
    string(out, "iso_code");
    string(out, isoCode);
    return out.toByteArray();
  }

  private static void string(ByteArrayOutputStream out, String value) {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    // The top three bits 010 mark a UTF-8 string and the low five bits hold the length; the values
    // 29 to 31 would instead announce longer length fields.
    out.write(0x40 | bytes.length); // UTF-8 string, length below 29
    out.write(bytes, 0, bytes.length);
  }
}
