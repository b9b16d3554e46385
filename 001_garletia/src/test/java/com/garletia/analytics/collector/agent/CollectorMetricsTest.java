/*
 * Runs one collector, shared by every test here, through the agent host harness with a short
 * aggregation interval and raw API metrics switched on. Before the host starts, the setup
 * registers the application's API binding, its flow statistics and two visualizer properties. Each
 * test then feeds one kind of input: listener notifications, processor notifications, gateway
 * events, custom notifications, application metrics or JVM metrics. It polls the log files under
 * the temporary Mule home for the record that input should produce. All tests write to the same
 * logs, so each one picks out its own event with a predicate and never takes the first record.
 */
package com.garletia.analytics.collector.agent;

import static com.garletia.analytics.collector.agent.RunningCollector.APP;
import static com.garletia.analytics.collector.agent.RunningCollector.FLOW;
import static com.garletia.analytics.collector.agent.RunningCollector.component;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.garletia.agent.domain.monitoring.ApplicationMetrics;
import com.garletia.agent.domain.monitoring.GroupedApplicationsMetrics;
import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.agent.services.application.properties.AgentApplicationPropertiesService;
import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;
import com.garletia.mule.runtime.gw.api.analytics.PolicyViolation;
import com.garletia.mule.runtime.gw.api.analytics.RequestDisposition;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.autodiscovery.api.Autodiscovery;
import com.garletia.stubs.mule4.MuleApplications;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.extension.http.api.notification.HttpRequestNotificationData;
import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.ExtensionNotification;
import org.mule.runtime.api.notification.MessageProcessorNotification;
import org.mule.runtime.core.api.config.MuleManifest;
import org.mule.runtime.core.api.management.stats.FlowConstructStatistics;
import org.mule.runtime.module.extension.internal.runtime.ExtensionComponent;

/**
 * Inbound, outbound, API, custom, application and JVM metrics through the collector as ModuleProvider wires it,
 * loaded by the host harness on a hybrid runtime whose application (bound to API 4242, with a visualizer property
 * from the agent) was deployed before the collector started: each test feeds its input and reads the records the collector writes.
 */
class CollectorMetricsTest {

  /**
   * Records in this log are JSON lines, each with a "type" and an "events" array, which awaitEvent
   * searches.
   */
  private static final String V2 = "_v2_metric.log";
  private static RunningCollector collector;

  @BeforeAll
  static void start() throws Exception {
    // No extra system properties; runtimeConfig() sets aggregation every 200 ms and turns on the
    // raw API log that gatewayEventsBecomeApiMetrics reads.
    collector = new RunningCollector(Collections.<String, String>emptyMap(), RunningCollector.runtimeConfig());
    // Binds the application to API 4242, which applicationMetricsBecomeAppStats expects to find as
    // api_ids "4242".
    collector.app.getRegistry().registerObject("orders-api", new Autodiscovery(new ApiKey(4242)));
    // Flow statistics are added to the application before the host starts, so they already exist
    // when the collector loads.
    MuleApplications.statistics(collector.app).add(new FlowConstructStatistics("get:\\orders\\(id):orders-api-config"));
    Properties properties = new Properties();
    properties.setProperty("anypoint.platform.visualizer.layer", "experience");
    // The layer comes from the agent's properties service and the tier from the yml file below;
    // the app_stats test expects both, as viz.layer and viz.tier.
    collector.host.getInstance(AgentApplicationPropertiesService.class).setPropertiesForApplication(APP, properties);
    // The conf folder is not part of the copied Mule home, so it is created here before the yml
    // file is written.
    Files.createDirectories(collector.muleHome.resolve("conf"));
    Files.write(collector.muleHome.resolve("conf/app-properties.yml"), ("services:\n"
        + "  mule.agent.application.properties.service:\n"
        + "    applicationPropertiesConfigurations:\n"
        + "    - applicationName: " + APP + "\n"
        + "      properties:\n"
        + "        anypoint.platform.visualizer.tier: 2\n").getBytes(StandardCharsets.UTF_8));
    // Starts the host last, so the application, its bindings and both property sources are all in
    // place when the collector loads.
    collector.host.start();
  }

  @AfterAll
  static void stop() throws Exception {
    // Stops the host, restores the system properties RunningCollector changed and deletes the
    // temporary Mule home.
    collector.close();
  }

  @Test
  void listenerRequestsBecomeInboundMetrics() throws Exception {
    // The 30 ms sleep between the start and end notifications sets a lower bound on the response
    // time; end action 805 produces the OK record and 806 the FAILED one, as the assertions below
    // expect.
    collector.request("in-1", "/api/orders", "/10.0.0.1:5001", 30, 805);
    collector.request("in-2", "/api/orders", "/10.0.0.2:5002", 0, 806);

    JsonNode ok = collector.awaitEvent(V2, "app_inbound_metric", e -> "OK".equals(e.path("response_type").asText()));
    assertEquals("10.0.0.1", ok.path("remote_host").asText());
    assertEquals("/api/orders", ok.path("endpoint").asText());
    assertEquals(FLOW, ok.path("flow_id").asText());
    // Each request is a single event, so its record counts one request.
    assertEquals(1, ok.path("avg_request_count").asLong());
    // Checked as a lower bound, because the sleep guarantees at least 30 ms but scheduling can add
    // more.
    assertTrue(ok.path("response_time.min").asLong() >= 30);
    JsonNode failed = collector.awaitEvent(V2, "app_inbound_metric",
        e -> "FAILED".equals(e.path("response_type").asText()));
    assertEquals("10.0.0.2", failed.path("remote_host").asText());

    // Expects the collector to report the path /api/orders/abc under the endpoint /api/orders/X
    // rather than the raw path.
    collector.request("in-3", "/api/orders/abc", "/10.0.0.3:5003", 0, 805);
    collector.awaitEvent(V2, "app_inbound_metric", e -> "/api/orders/X".equals(e.path("endpoint").asText()));
  }

  @Test
  void requesterAndProcessorCallsBecomeOutboundMetrics() throws Exception {
    // Null attributes: unlike a listener request, this event carries no HTTP request attributes.
    Event event = RunningCollector.event("out-1", null);
    ExtensionComponent requester = component("processors/0", "http", "request", null);
    ExtensionComponent select = component("processors/1", "db", "select", null);
    // The order matters: pre-invoke, then the REQUEST_START extension notification that carries
    // the request URL, then post-invoke; the database call comes after, with an exception on its
    // post-invoke.
    fireProcessor(event, requester, MessageProcessorNotification.MESSAGE_PROCESSOR_PRE_INVOKE, null);
    MuleApplications.fire(collector.app, new ExtensionNotification(event, requester, () -> "REQUEST_START",
        new TypedValue<>(new HttpRequestNotificationData("http://localhost:8082/inv/items?order=1"))));
    fireProcessor(event, requester, MessageProcessorNotification.MESSAGE_PROCESSOR_POST_INVOKE, null);
    fireProcessor(event, select, MessageProcessorNotification.MESSAGE_PROCESSOR_PRE_INVOKE, null);
    fireProcessor(event, select, MessageProcessorNotification.MESSAGE_PROCESSOR_POST_INVOKE, new Exception("timeout"));

    JsonNode http = collector.awaitEvent(V2, "app_outbound_metric", e -> "http".equals(e.path("endpoint_type").asText()));
    // Host and port are taken apart from the notified URL, and the endpoint keeps only its path,
    // without the query.
    assertEquals("localhost", http.path("remote_host").asText());
    assertEquals("8082", http.path("remote_port").asText());
    assertEquals("/inv/items", http.path("endpoint").asText());
    assertEquals("OK", http.path("response_type").asText());
    JsonNode db = collector.awaitEvent(V2, "app_outbound_metric", e -> "db".equals(e.path("endpoint_type").asText()));
    // The database call has no URL, so the expected remote_host is the fixed text "Database" and
    // its operation is the component name.
    assertEquals("Database", db.path("remote_host").asText());
    assertEquals("select", db.path("operation").asText());
    // FAILED because its post-invoke notification carried an exception; the HTTP call had none, so
    // it is OK.
    assertEquals("FAILED", db.path("response_type").asText());
  }

  @Test
  void gatewayEventsBecomeApiMetrics() throws Exception {
    // deliver returns whether the host accepted the event; both events must be accepted before any
    // record is awaited.
    assertTrue(collector.host.deliver(apiCall("gw-1", "203.0.113.7", 200, RequestDisposition.PROCESSED, null)));
    assertTrue(collector.host.deliver(apiCall("gw-2", "198.51.100.9", 429, RequestDisposition.BLOCKED,
        new PolicyViolation("policy-1", "rate-limiting", "BLOCKED"))));

    JsonNode blocked = collector.awaitEvent(V2, "api_summary_metric", e -> "429".equals(e.path("status_code").asText()));
    // The BLOCKED disposition is expected in lower case, and policy_name comes from the
    // violation's second argument.
    assertEquals("blocked", blocked.path("request_disposition").asText());
    assertEquals("rate-limiting", blocked.path("policy_name").asText());
    JsonNode client = collector.awaitEvent(V2, "api_client_ip_metric",
        e -> "203.0.113.7".equals(e.path("remote_host").asText()));
    // 120 is repliedTs minus receivedTs for status 200, as apiCall sets them.
    assertEquals(120, client.path("response_time.sum").asLong());
    // The event's path carries a query string; the path metric is expected without it.
    collector.awaitEvent(V2, "api_path_metric", e -> "/api/orders".equals(e.path("path").asText()));
    // Raw events go to their own log, written only because runtimeConfig enabled raw API metrics.
    JsonNode raw = collector.awaitEvent("_raw_api_metric.log", "api_raw_metric",
        e -> "gw-1".equals(e.path("message_id").asText()));
    assertEquals("orders-portal", raw.path("client_app").asText());
    // 512 is the response size apiCall gives a status-200 event; the blocked one has 64.
    assertEquals(512, raw.path("response_size").asLong());
  }

  @Test
  void customNotificationBecomesCustomMetricLine() throws Exception {
    collector.customMetric(metric("orders_placed", 42));

    String line = collector.awaitLine("_metric.log", "custom_metric,", "metric_name=orders_placed");
    // The nested dimension {"region": {"value": "emea"}} is expected flattened to region=emea, and
    // the application name is expected as app_id.
    assertTrue(line.contains("region=emea") && line.contains("app_id=" + APP), line);
    // The integer 42 is summed as a decimal, hence 42.0.
    assertTrue(line.contains("amount.sum=42.0"), line);

    collector.customMetric(metric("orders_placed", new BigDecimal("2.5"))); // any number is a fact
    // awaitLine searches every line written so far, so this finds the later 2.5 line even though
    // the 42 line is already in the log.
    collector.awaitLine("_metric.log", "custom_metric,", "metric_name=orders_placed", "amount.sum=2.5");
  }

  @Test
  void customNotificationWithBadPayloadIsDropped() throws Exception {
    // Four payloads: a plain string, a map without metric_name, a valid one with 5, and one whose
    // fact is not a number.
    collector.customMetric("refunds=5");
    collector.customMetric(Collections.singletonMap("facts", Collections.singletonMap("amount", 5)));
    collector.customMetric(metric("refunds", 5));
    collector.customMetric(metric("refunds", "five"));

    String line = collector.awaitLine("_metric.log", "metric_name=refunds");
    // Only the valid payload is counted: one event summing to 5.0, so the "five" payload was
    // dropped whole rather than counted with no value.
    assertTrue(line.contains("amount.count=1,") && line.contains("amount.sum=5.0"), line);
    // The logs are shared with customNotificationBecomesCustomMetricLine, so lines for
    // orders_placed may already be present; any other line would have come from a bad payload.
    for (String written : collector.lines("_metric.log")) {
      assertTrue(written.contains("metric_name=refunds") || written.contains("metric_name=orders_placed"), written);
    }
  }

  @Test
  void applicationMetricsBecomeAppStats() throws Exception {
    long now = System.currentTimeMillis();
    assertTrue(collector.host.deliver(new GroupedApplicationsMetrics(Collections.singletonMap(APP,
        new ApplicationMetrics(APP, Arrays.asList(new Metric("messageCount", 7, now), new Metric("errorCount", 1, now)))))));

    // Selected by messageCount 7, because other app_stats records may be in the shared log.
    JsonNode stats = collector.awaitEvent(V2, "app_stats", e -> e.path("messageCount").asLong() == 7);
    assertEquals(1, stats.path("errorCount").asLong());
    assertEquals("4242", stats.path("api_ids").asText());
    // The expected version is read from the runtime's manifest, not from the mule.version property
    // RunningCollector sets.
    assertEquals(MuleManifest.getProductVersion(), stats.path("mule_ver").asText());
    assertEquals("experience", stats.path("viz.layer").asText());
    // The visualizer properties from setup show up here, the layer from the properties service and
    // the tier from the yml file.
    assertEquals("2", stats.path("viz.tier").asText()); // a number in the application's yml properties
  }

  @Test
  void jvmMetricsBecomeSystemMetrics() throws Exception {
    long now = System.currentTimeMillis();
    // A mutable list of Metric objects; the metric's JMX-style name is expected to come out as
    // metric_name jvm.threading with a thread_count field.
    assertTrue(collector.host.deliver(new ArrayList<>(Collections.singletonList(
        new Metric("java.lang:type=Threading:thread count", 33, now)))));

    JsonNode threads = collector.awaitEvent(V2, "system_metric",
        e -> "jvm.threading".equals(e.path("metric_name").asText()));
    assertEquals(33, threads.path("thread_count").asLong());
    // This test delivers no operating-system metric itself, yet it still expects such a record.
    collector.awaitEvent(V2, "system_metric", e -> "operatingsystem".equals(e.path("metric_name").asText()));
  }

  /**
   * All processor notifications are fired in the flow FLOW, on the shared application.
   */
  private static void fireProcessor(Event event, ExtensionComponent component, int action, Exception exception) {
    MuleApplications.fire(collector.app, new MessageProcessorNotification(event, component, exception, action, FLOW));
  }

  /**
   * Builds the payload a custom notification carries: a name, dimensions mapping each name to a
   * {"value": ...} map, and facts mapping each name to an amount of any type.
   */
  private static Map<String, Object> metric(String name, Object amount) {
    Map<String, Object> metric = new LinkedHashMap<>();
    metric.put("metric_name", name);
    metric.put("dimensions", Collections.singletonMap("region", Collections.singletonMap("value", "emea")));
    metric.put("facts", Collections.singletonMap("amount", amount));
    return metric;
  }

  /**
   * Builds a gateway event for API 4242 on a fixed path with a query. Status 200 yields a 120 ms
   * reply and 512 bytes, and any other status yields 5 ms and 64 bytes; the API assertions rely on
   * these numbers.
   */
  private static AnalyticsHttpEvent apiCall(String id, String clientIp, int status, RequestDisposition disposition,
                                            PolicyViolation violation) {
    AnalyticsHttpEvent event = new AnalyticsHttpEvent();
    event.setEventId(id);
    event.setClientId("client-1");
    event.setApplicationName("orders-portal");
    event.setClientIp(clientIp);
    event.setVerb("GET");
    event.setPath("/api/orders?expand=items");
    event.setApiName("orders-api");
    event.setApiVersion("v1");
    event.setReceivedTs("2025-03-01T10:00:00.000Z");
    event.setRepliedTs(status == 200 ? "2025-03-01T10:00:00.120Z" : "2025-03-01T10:00:00.005Z");
    event.setFlowName(FLOW);
    event.setMuleAppName(APP);
    event.setStatusCode(status);
    event.setResponseBytes(status == 200 ? 512 : 64);
    event.setApiId(4242);
    event.setApiVersionId(4243);
    event.setRequestDisposition(disposition);
    event.setPolicyViolation(violation);
    return event;
  }
}
