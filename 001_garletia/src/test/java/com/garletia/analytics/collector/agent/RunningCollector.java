package com.garletia.analytics.collector.agent;

import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.analytics.collector.config.model.ApiMetrics;
import com.garletia.analytics.collector.config.model.RuntimeConfig;
import com.garletia.stubs.agent.AgentHost;
import com.garletia.stubs.mule4.MuleApplications;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;
import org.mule.extension.http.api.HttpRequestAttributes;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.ConnectorMessageNotification;
import org.mule.runtime.api.notification.CustomNotification;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.extension.internal.runtime.ExtensionComponent;

/**
 * Test helper: a Mule home in a temporary folder (with the product's pipeline templates), a hybrid runtime's identity
 * (more system properties may be given, a null value clears one; all are restored on close), one application
 * (orders-app with the HTTP header maps unless another or none is given) deployed before the agent loads the
 * collector through the host harness, which the test starts; fires the application's notifications and reads the
 * records.
 */
public final class RunningCollector implements AutoCloseable {

  public static final String ORG = "test-org";
  public static final String ENV = "test-env";
  public static final String SERVER = "test-server";
  static final String APP = "orders-app";
  static final String FLOW = "orders-flow";
  static final int INTERVAL_MS = 200;
  private static final long TIMEOUT_MS = 10000;
  private static final ObjectMapper JSON = new ObjectMapper();

  public final Path muleHome;
  public final DeploymentService deploymentService = new DeploymentService();
  final Application app;
  public final AgentHost host;
  private final Map<String, String> previousProperties = new HashMap<>();

  RunningCollector(Map<String, String> properties, RuntimeConfig runtimeConfig) throws IOException {
    this(properties, runtimeConfig, MuleApplications.create(APP, true));
  }

  public RunningCollector(Map<String, String> properties, RuntimeConfig runtimeConfig, Application app)
      throws IOException {
    this.app = app;
    muleHome = Files.createTempDirectory("mule-home");
    FileUtils.copyDirectory(new File("am/config"), muleHome.resolve("am/config").toFile());
    Map<String, String> all = new HashMap<>();
    all.put("mule.home", muleHome.toString());
    all.put("__internal.organization.id", ORG);
    all.put("environment.id", ENV);
    all.put("__internal.server.id", SERVER);
    all.put("mule.version", "4.9.0");
    all.putAll(properties);
    all.forEach((name, value) -> previousProperties.put(name,
        value == null ? System.clearProperty(name) : System.setProperty(name, value)));
    if (app != null) {
      deploymentService.deploy(app);
    }
    host = new AgentHost(new ModuleProvider(), Collections.singletonMap("runtimeConfig", runtimeConfig),
        deploymentService);
  }

  /** Aggregation every INTERVAL_MS, raw API metrics on. */
  public static RuntimeConfig runtimeConfig() {
    RuntimeConfig runtimeConfig = new RuntimeConfig();
    runtimeConfig.setAggregationTimeInterval(INTERVAL_MS);
    ApiMetrics apiMetrics = new ApiMetrics();
    apiMetrics.setRawApiMetricEnabled(true);
    runtimeConfig.setApiMetrics(apiMetrics);
    return runtimeConfig;
  }

  /** A request to the flow's HTTP listener from the remote address, answered after the given time with 805 or 806. */
  void request(String id, String path, String remoteAddress, long millis, int endAction) throws InterruptedException {
    Event event = event(id, new HttpRequestAttributes(path, "/api/*", "HTTP", remoteAddress, new MultiMap<>()));
    ExtensionComponent listener = component("source", "http", "listener", null);
    MuleApplications.fire(app, new ConnectorMessageNotification(event, listener, null, 801, FLOW));
    Thread.sleep(millis);
    MuleApplications.fire(app, new ConnectorMessageNotification(event, listener, null, endAction, FLOW));
  }

  void customMetric(Object payload) {
    MuleApplications.fire(app, new CustomNotification(payload, CustomMetricHandler.CUSTOM_METRIC_NOTIFICATION_ID, FLOW));
  }

  static Event event(String id, Object attributes) {
    return new Event(new Message(new TypedValue<>(attributes)), new EventContext(id), null);
  }

  static ExtensionComponent component(String location, String namespace, String name, Object config) {
    return new ExtensionComponent(new ComponentLocation(FLOW + "/" + location,
        new TypedComponentIdentifier(new ComponentIdentifier(namespace, name)), FLOW), Collections.emptyMap(), config);
  }

  public Path log(String name) {
    return muleHome.resolve("logs").resolve(name);
  }

  /** Waits for a JSON record of the type in the log holding an event that matches; returns that event. */
  JsonNode awaitEvent(String logName, String type, Predicate<JsonNode> matches) throws Exception {
    return poll(() -> {
      for (String line : lines(logName)) {
        JsonNode record = record(line);
        if (type.equals(record.path("type").asText())) {
          for (JsonNode event : record.path("events")) {
            if (matches.test(event)) {
              return event;
            }
          }
        }
      }
      return null;
    }, () -> "no " + type + " event as expected in " + logName + ": " + lines(logName));
  }

  /** Waits for a line of the log that holds every given text; returns it. */
  String awaitLine(String logName, String... texts) throws Exception {
    return awaitLine(logName, line -> Arrays.stream(texts).allMatch(line::contains));
  }

  /** Waits for a line of the log that matches; returns it. */
  public String awaitLine(String logName, Predicate<String> matches) throws Exception {
    return poll(() -> lines(logName).stream().filter(matches).findFirst().orElse(null),
        () -> "no line as expected in " + logName + ": " + lines(logName));
  }

  /** Waits for the condition. */
  public static void await(String what, Callable<Boolean> condition) throws Exception {
    poll(condition, () -> "timed out waiting for " + what);
  }

  /** Asks every 50 ms, at most TIMEOUT_MS, until the answer is neither null nor false; returns it, else fails. */
  private static <T> T poll(Callable<T> answer, Callable<String> failure) throws Exception {
    long end = System.currentTimeMillis() + TIMEOUT_MS;
    do {
      T found = answer.call();
      if (found != null && !Boolean.FALSE.equals(found)) {
        return found;
      }
      Thread.sleep(50);
    } while (System.currentTimeMillis() < end);
    return fail(failure.call());
  }

  private static JsonNode record(String line) {
    try {
      return JSON.readTree(line);
    } catch (JsonProcessingException e) {
      return JSON.createObjectNode(); // the line is still being written
    }
  }

  List<String> lines(String logName) throws IOException {
    Path log = log(logName);
    return Files.exists(log) ? Files.readAllLines(log) : Collections.<String>emptyList();
  }

  @Override
  public void close() throws Exception {
    try {
      host.stop();
    } finally {
      previousProperties.forEach((name, value) -> {
        if (value == null) {
          System.clearProperty(name);
        } else {
          System.setProperty(name, value);
        }
      });
      FileUtils.deleteQuietly(muleHome.toFile());
    }
  }
}
