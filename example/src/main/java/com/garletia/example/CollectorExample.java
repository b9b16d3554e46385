/*
 * Drives one run of the collector on the main thread. It rebuilds a Mule home under target,
 * deploys the application, starts the AgentHost with a RuntimeConfig, then sends inputs A1 to A6
 * through two channels: notifications fired at the application with MuleApplications.fire, and
 * objects handed to agent.deliver. The loop also bumps counters on the application's AllStatistics
 * the way the runtime would while events run. Order matters: the app is deployed before
 * agent.start and inputs are sent after it. Records are read only after a 2.5-interval wait, and
 * the context-stopping notification comes before undeploy and agent.stop. component and apiCall
 * only build inputs, and setIfAbsent lets values given with -D win over the defaults.
 */
package com.garletia.example;

import com.garletia.agent.domain.monitoring.ApplicationMetrics;
import com.garletia.agent.domain.monitoring.GroupedApplicationsMetrics;
import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.analytics.collector.agent.CustomMetricHandler;
import com.garletia.analytics.collector.agent.ModuleProvider;
import com.garletia.analytics.collector.config.model.ApiMetrics;
import com.garletia.analytics.collector.config.model.RuntimeConfig;
import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;
import com.garletia.mule.runtime.gw.api.analytics.PolicyViolation;
import com.garletia.mule.runtime.gw.api.analytics.RequestDisposition;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.autodiscovery.api.Autodiscovery;
import com.garletia.stubs.agent.AgentHost;
import com.garletia.stubs.mule4.MuleApplications;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.io.FileUtils;
import org.mule.extension.http.api.HttpRequestAttributes;
import org.mule.extension.http.api.notification.HttpRequestNotificationData;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.ConnectorMessageNotification;
import org.mule.runtime.api.notification.CustomNotification;
import org.mule.runtime.api.notification.ExtensionNotification;
import org.mule.runtime.api.notification.MessageProcessorNotification;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.context.notification.MuleContextNotification;
import org.mule.runtime.core.api.management.stats.AllStatistics;
import org.mule.runtime.core.api.management.stats.PayloadStatistics;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.extension.internal.runtime.ExtensionComponent;

/**
 * Does the runtime agent's and the Mule 4 runtime's part for the analytics collector (001_garletia): prepares a Mule
 * home holding the product's pipeline templates, deploys one application (orders-app), starts the collector the way
 * the agent does (ModuleProvider, a RuntimeConfig with a 1 s aggregation interval) on a hybrid runtime, feeds it
 * each kind of input, waits for the records, undeploys the application and stops. Run from the project's root.
 */
public class CollectorExample {

  private static final String APP = "orders-app";
  private static final String FLOW = "orders-flow";
  /**
   * The collector's aggregation interval in ms; the final wait before reading records is derived
   * from it.
   */
  private static final int INTERVAL_MS = 1000;
  /**
   * Formats UTC instants with milliseconds; with the UTC zone the XXX offset prints as Z.
   */
  private static final DateTimeFormatter ISO_MILLIS =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC);

  public static void main(String[] args) throws Exception {
    // Resolved against the working directory, as is the 001_garletia source copied just below.
    Path muleHome = Paths.get("target", "collector-example").toAbsolutePath();
    // Clears an earlier run's output so the pipelines folder and logs listed at the end hold only
    // this run's files; FileUtils.deleteDirectory does nothing if the folder is missing.
    FileUtils.deleteDirectory(muleHome.toFile());
    FileUtils.copyDirectory(new File("001_garletia/am/config"), muleHome.resolve("am/config").toFile());
    // Set before any runtime or agent object below is created.
    System.setProperty("mule.home", muleHome.toString());
    // Defaults only: a property already given on the command line is kept.
    setIfAbsent("__internal.organization.id", "example-org");
    setIfAbsent("environment.id", "example-env");
    setIfAbsent("__internal.server.id", "example-server");
    setIfAbsent("mule.version", "4.9.0");

    // the runtime: one application (an HTTP listener flow, bound to managed API 4242), deployed before the agent starts
    Application app = MuleApplications.create(APP, true);
    // Uses the same id that apiCall puts in setApiId, so listener traffic and gateway events
    // concern one API.
    app.getRegistry().registerObject("orders-api-autodiscovery", new Autodiscovery(new ApiKey(4242)));
    MuleApplications.logTo(app, muleHome.resolve("logs").resolve(APP + ".log"));
    AllStatistics statistics = MuleApplications.statistics(app);
    statistics.getFlowSummaryStatistics().incrementDeclaredTriggerFlow();
    // This one DeploymentService is handed to the AgentHost and later undeploys the app.
    DeploymentService deploymentService = new DeploymentService();
    deploymentService.deploy(app);

    // the agent: the collector with its configuration
    RuntimeConfig runtimeConfig = new RuntimeConfig();
    runtimeConfig.setAggregationTimeInterval(INTERVAL_MS);
    ApiMetrics apiMetrics = new ApiMetrics();
    apiMetrics.setRawApiMetricEnabled(true);
    runtimeConfig.setApiMetrics(apiMetrics);
    AgentHost agent = new AgentHost(new ModuleProvider(),
        Collections.singletonMap("runtimeConfig", runtimeConfig), deploymentService);
    agent.start();

    // A1 and A2: two requests to the HTTP listener (40 and 80 ms); each calls the inventory service (20, 40 ms)
    ExtensionComponent listener = component("source", "listener", null);
    ExtensionComponent requester = component("processors/0", "request", Collections.singletonMap("basePath", "/inv"));
    // Request i waits 10·i ms before calling out, 20·i ms in the call and 10·i ms after it. For
    // i=1 that is 10+20+10 = 40 ms with a 20 ms call; for i=2 it is 80 ms with a 40 ms call.
    for (int i = 1; i <= 2; i++) {
      MultiMap<String, String> headers = new MultiMap<>();
      headers.put("host", "localhost:8081");
      Event event = new Event(new Message(new TypedValue<>(new HttpRequestAttributes("/api/orders/" + i,
          "/api/*", "HTTP", "/127.0.0." + i + ":5000" + i, headers))), new EventContext("request-" + i), null);
      // For each event, the listener notification with action 801 comes first and the one with 805
      // comes last; every notification of a request carries the same event.
      MuleApplications.fire(app, new ConnectorMessageNotification(event, listener, null, 801, FLOW));
      statistics.getApplicationStatistics().incReceivedEvents();
      Thread.sleep(10 * i);
      // PRE_INVOKE and then the REQUEST_START extension notification open the outbound call;
      // POST_INVOKE after the 20·i ms sleep closes it.
      MuleApplications.fire(app, new MessageProcessorNotification(event, requester, null,
          MessageProcessorNotification.MESSAGE_PROCESSOR_PRE_INVOKE, FLOW));
      // The action is given as a lambda returning REQUEST_START; the data carries the full
      // outbound URL ending in order=i.
      MuleApplications.fire(app, new ExtensionNotification(event, requester, () -> "REQUEST_START",
          new TypedValue<>(new HttpRequestNotificationData("http://localhost:8082/inv/items?order=" + i))));
      statistics.getApplicationStatistics().incMessagesDispatched();
      // Keyed by the requester's location and type. If no statistics object comes back, the null
      // check skips the counts; otherwise output bytes are 100 for request 1 and 200 for request
      // 2.
      PayloadStatistics payload = statistics.computePayloadStatisticsIfAbsent(FLOW + "/processors/0", "http:request");
      if (payload != null) {
        payload.incrementInvocationCount();
        payload.addOutputByteCount(100 * i);
      }
      Thread.sleep(20 * i);
      MuleApplications.fire(app, new MessageProcessorNotification(event, requester, null,
          MessageProcessorNotification.MESSAGE_PROCESSOR_POST_INVOKE, FLOW));
      Thread.sleep(10 * i);
      MuleApplications.fire(app, new ConnectorMessageNotification(event, listener, null, 805, FLOW));
    }

    // A3: the API gateway's events for two calls of the managed API: one served (200), one blocked (429)
    agent.deliver(apiCall("gw-1", "203.0.113.7", 200, 120, RequestDisposition.PROCESSED, null));
    agent.deliver(apiCall("gw-2", "198.51.100.9", 429, 5, RequestDisposition.BLOCKED,
        new PolicyViolation("policy-1", "rate-limiting", "BLOCKED")));

    // A4: a custom metric the application fires
    Map<String, Object> metric = new LinkedHashMap<>();
    metric.put("metric_name", "orders_placed");
    metric.put("dimensions", Collections.singletonMap("region", Collections.singletonMap("value", "emea")));
    metric.put("facts", Collections.singletonMap("amount", 42));
    // Fired with CustomMetricHandler's notification id and the flow name as the resource.
    MuleApplications.fire(app, new CustomNotification(metric, CustomMetricHandler.CUSTOM_METRIC_NOTIFICATION_ID, FLOW));

    // A5: the agent's application metrics; A6: the agent's JVM metrics
    long now = System.currentTimeMillis();
    // The values are set by hand: 2 messages and 0 errors match the two A1/A2 requests, and 61 ms
    // lies near their mean time of (40+80)/2 = 60 ms.
    agent.deliver(new GroupedApplicationsMetrics(Collections.singletonMap(APP, new ApplicationMetrics(APP,
        Arrays.asList(new Metric("messageCount", 2, now), new Metric("errorCount", 0, now),
            new Metric("responseTime", 61, now))))));
    // Heap used is this JVM's total minus free memory, read once at this point.
    agent.deliver(new ArrayList<>(Arrays.asList(
        new Metric("java.lang:type=Threading:thread count", ManagementFactory.getThreadMXBean().getThreadCount(), now),
        new Metric("java.lang:type=Memory:heap used", Runtime.getRuntime().totalMemory()
            - Runtime.getRuntime().freeMemory(), now))));

    // the records are written once the aggregation interval ends (and the next batch is written)
    Thread.sleep(INTERVAL_MS * 5 / 2);
    // Reads the per-application headers map from the application's registry; get() assumes it has
    // been registered there.
    System.out.println("A9 fixed headers per app: " + app.getRegistry()
        .<Map<String, Map<String, List<String>>>>lookupByName(MuleApplications.HEADERS_PER_APP_REGISTRY).get());
    // Pipeline files are written under the copied am/config; the orders-app.yml read below must
    // exist, or readAllBytes throws.
    Path pipelines = muleHome.resolve("am/config/pipelines");
    System.out.println("A10 " + pipelines + ": " + Arrays.toString(pipelines.toFile().list()) + "; " + APP + ".yml:\n"
        + new String(Files.readAllBytes(pipelines.resolve(APP + ".yml")), "UTF-8"));
    // undeploy: the application's context stops (the agent tells the collector), then the runtime undeploys it
    agent.deliver(new MuleContextNotification(app.getRegistry().<MuleContext>lookupByName("_muleContext").get(),
        MuleContextNotification.CONTEXT_STOPPING));
    deploymentService.undeploy(APP);
    agent.stop();

    System.out.println("Records:");
    // Lists only the logs folder itself, with no recursion and no extension filter, and prints
    // only files ending in _metric.log.
    for (File log : FileUtils.listFiles(muleHome.resolve("logs").toFile(), null, false)) {
      if (log.getName().endsWith("_metric.log")) {
        System.out.println(log + ":");
        Files.readAllLines(log.toPath()).forEach(line -> System.out.println("  " + line));
      }
    }
    // the collector's worker threads last as long as the runtime's JVM: end it as the runtime does when shut down
    System.exit(0);
  }

  private static void setIfAbsent(String name, String value) {
    if (System.getProperty(name) == null) {
      System.setProperty(name, value);
    }
  }

  /** An HTTP listener or requester of the flow; the requester's configuration carries the given parameters. */
  private static ExtensionComponent component(String location, String name, Map<String, String> configParameters) {
    // The location path is orders-flow/<location>, for example orders-flow/processors/0, typed as
    // http:<name>.
    ComponentLocation componentLocation = new ComponentLocation(FLOW + "/" + location,
        new TypedComponentIdentifier(new ComponentIdentifier("http", name)), FLOW);
    // With no parameters (the listener) the component has no config. Otherwise the config is
    // itself a component whose componentParameters parameter, in namespace config, holds the map.
    ExtensionComponent config = configParameters == null ? null : new ExtensionComponent(null,
        Collections.<QName, Object>singletonMap(new QName("config", "componentParameters"), configParameters), null);
    // The component's own parameter map is always empty; only its config carries values.
    return new ExtensionComponent(componentLocation, new HashMap<QName, Object>(), config);
  }

  private static AnalyticsHttpEvent apiCall(String id, String clientIp, int status, long millis,
                                            RequestDisposition disposition, PolicyViolation violation) {
    // One clock reading anchors both timestamps, so the replied time is exactly millis later: 120
    // ms for gw-1 and 5 ms for gw-2.
    Instant received = Instant.now();
    AnalyticsHttpEvent event = new AnalyticsHttpEvent();
    event.setEventId(id);
    event.setClientId("client-1");
    event.setApplicationName("orders-portal");
    event.setClientIp(clientIp);
    event.setVerb("GET");
    event.setPath("/api/orders/1?expand=items");
    event.setUserAgent("curl/8.5");
    event.setApiName("orders-api");
    event.setApiVersion("v1");
    event.setInstanceName("orders-api-prod");
    event.setReceivedTs(ISO_MILLIS.format(received));
    event.setRepliedTs(ISO_MILLIS.format(received.plusMillis(millis)));
    event.setFlowName(FLOW);
    event.setMuleAppName(APP);
    event.setStatusCode(status);
    event.setRequestBytes(0);
    // Response size depends only on the status: 512 bytes for 200 and 64 for anything else, here
    // the 429.
    event.setResponseBytes(status == 200 ? 512 : 64);
    event.setApiId(4242);
    event.setApiVersionId(4243);
    event.setRequestDisposition(disposition);
    event.setPolicyViolation(violation);
    return event;
  }
}
