/*
 * Drives one RunningCollector through the agent's start, stop and enable switches and the
 * runtime's deploy and undeploy. Each phase checks both what the host accepts through deliver and
 * what reaches the metric logs. Visualizer properties given to the agent's properties service
 * before start serve as a marker: Configuration shows them while the collector is on and empties
 * them when it is switched off or the app is undeployed. The last test shows that the disabled
 * property leaves every log empty and writes no pipelines folder.
 */
package com.garletia.analytics.collector.agent;

import static com.garletia.analytics.collector.agent.RunningCollector.APP;
import static com.garletia.analytics.collector.agent.RunningCollector.INTERVAL_MS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.agent.domain.monitoring.ApplicationMetrics;
import com.garletia.agent.domain.monitoring.GroupedApplicationsMetrics;
import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.agent.services.application.properties.AgentApplicationPropertiesService;
import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.config.model.RuntimeConfig;
import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The collector started, stopped and switched by the agent, applications deployed and undeployed by the runtime. */
class CollectorLifecycleTest {

  private static final String V2 = "_v2_metric.log";

  @Test
  void startStopAndSwitchOffAndOn() throws Exception {
    try (RunningCollector collector = new RunningCollector(Collections.<String, String>emptyMap(),
        RunningCollector.runtimeConfig())) {
      // One Configuration instance is fetched before start and checked across start, switch-off
      // and switch-on.
      Configuration configuration = collector.host.getInstance(Configuration.class);
      // The property is given before start but only appears in Configuration after start, renamed
      // from anypoint.platform.visualizer.layer to viz.layer.
      giveVisualizerProperty(collector, APP);
      // Before start, deliver refuses application metrics.
      assertFalse(collector.host.deliver(appMetrics()));

      collector.host.start();
      assertEquals("experience", configuration.getVisualizerProperties(APP).get("viz.layer"));
      collector.request("r-1", "/before", "/10.0.0.1:5001", 0, 805);
      // awaitEvent matches the parsed endpoint field, so each phase's request is told apart only
      // by its path.
      collector.awaitEvent(V2, "app_inbound_metric", e -> "/before".equals(e.path("endpoint").asText()));

      // Switching off both clears the visualizer properties and refuses deliveries; switching on
      // restores both without another start.
      collector.host.enable(false);
      assertFalse(collector.host.deliver(appMetrics()));
      assertTrue(configuration.getVisualizerProperties(APP).isEmpty());

      collector.host.enable(true);
      assertTrue(collector.host.deliver(appMetrics()));
      assertEquals("experience", configuration.getVisualizerProperties(APP).get("viz.layer"));
      collector.request("r-2", "/again", "/10.0.0.1:5001", 0, 805);
      collector.awaitEvent(V2, "app_inbound_metric", e -> "/again".equals(e.path("endpoint").asText()));

      collector.host.stop();
      // After stop, deliver refuses metrics again, as it did before start.
      assertFalse(collector.host.deliver(appMetrics()));
    }
  }

  /** On CloudHub the application's id is the worker's domain: undeploy removes what was registered under it. */
  @Test
  void undeployRemovesWhatWasRegisteredUnderTheAppIdAndRedeployCollectsAgain() throws Exception {
    // On CloudHub the fullDomain becomes the app id, so properties and metrics are keyed by
    // orders.test.io while deploy and undeploy still use APP.
    String appId = "orders.test.io";
    Map<String, String> cloudHub = new HashMap<>();
    cloudHub.put("csorganization.id", "test-org");
    cloudHub.put("fullDomain", appId);
    RuntimeConfig runtimeConfig = RunningCollector.runtimeConfig();
    runtimeConfig.setAppsAgentEnabled(true);
    try (RunningCollector collector = new RunningCollector(cloudHub, runtimeConfig)) {
      Configuration configuration = collector.host.getInstance(Configuration.class);
      giveVisualizerProperty(collector, appId);
      collector.host.start();
      assertEquals("experience", configuration.getVisualizerProperties(appId).get("viz.layer"));
      collector.request("r-1", "/first", "/10.0.0.1:5001", 0, 805);
      // Without dimensions the _metric.log line still carries app_id; the redeployed metric adds
      // region=emea.
      collector.customMetric(customMetric(null));
      collector.awaitEvent(V2, "app_inbound_metric", e -> "/first".equals(e.path("endpoint").asText()));
      collector.awaitLine("_metric.log", "metric_name=orders_placed", "app_id=" + appId);

      collector.deploymentService.undeploy(APP);
      assertTrue(configuration.getVisualizerProperties(appId).isEmpty());
      // This request is sent while the app is undeployed; its absence is checked only after a
      // later request has been logged.
      collector.request("r-late", "/after-undeploy", "/10.0.0.1:5001", 0, 805);

      collector.deploymentService.deploy(collector.app);
      collector.request("r-2", "/redeployed", "/10.0.0.1:5001", 0, 805);
      collector.customMetric(customMetric("emea"));
      collector.awaitEvent(V2, "app_inbound_metric", e -> "/redeployed".equals(e.path("endpoint").asText()));
      // The check comes after /redeployed has appeared, so an earlier line for the undeployed
      // request would already be present.
      assertFalse(collector.lines(V2).toString().contains("/after-undeploy"));
      collector.awaitLine("_metric.log", "metric_name=orders_placed", "region=emea");

      // Redeploy restores the visualizer properties under the app id, and switching off still
      // clears them.
      assertEquals("experience", configuration.getVisualizerProperties(appId).get("viz.layer"));
      collector.host.enable(false);
      assertTrue(configuration.getVisualizerProperties(appId).isEmpty());
    }
  }

  @Test
  void switchedOffByItsPropertyTheCollectorWritesNothing() throws Exception {
    // With the disabled property every deliver returns false, and requests and custom metrics
    // leave no lines.
    try (RunningCollector collector = new RunningCollector(
        Collections.singletonMap("anypoint.platform.config.analytics.agent.disabled", "true"),
        RunningCollector.runtimeConfig())) {
      collector.host.start();
      assertFalse(collector.host.deliver(appMetrics()));
      assertFalse(collector.host.deliver(new ArrayList<>(Collections.singletonList(
          new Metric("java.lang:type=Threading:thread count", 33, System.currentTimeMillis())))));
      AnalyticsHttpEvent apiCall = new AnalyticsHttpEvent();
      apiCall.setMuleAppName(APP);
      assertFalse(collector.host.deliver(apiCall));
      collector.request("r-1", "/orders", "/10.0.0.1:5001", 0, 805);
      collector.customMetric(customMetric("emea"));

      // Absence can only be shown by waiting: three collector intervals give any scheduled write
      // time to happen.
      Thread.sleep(3 * INTERVAL_MS);
      for (String log : new String[] {"_metric.log", V2, "_raw_api_metric.log", "_custom_metric.log",
          "_metering_metric.log"}) {
        assertEquals(Collections.emptyList(), collector.lines(log), log);
      }
      assertFalse(Files.exists(collector.muleHome.resolve("am/config/pipelines")));
    }
  }

  private static void giveVisualizerProperty(RunningCollector collector, String appId) {
    Properties properties = new Properties();
    properties.setProperty("anypoint.platform.visualizer.layer", "experience");
    collector.host.getInstance(AgentApplicationPropertiesService.class).setPropertiesForApplication(appId, properties);
  }

  private static GroupedApplicationsMetrics appMetrics() {
    // A single messageCount metric for APP is enough to test whether the host accepts application
    // metrics.
    return new GroupedApplicationsMetrics(Collections.singletonMap(APP, new ApplicationMetrics(APP,
        Collections.singletonList(new Metric("messageCount", 1, System.currentTimeMillis())))));
  }

  private static Map<String, Object> customMetric(String region) {
    Map<String, Object> metric = new LinkedHashMap<>();
    metric.put("metric_name", "orders_placed");
    if (region != null) {
      // Each dimension maps its name to a map holding its value, e.g. region to {value: emea},
      // which shows up as region=emea in _metric.log.
      metric.put("dimensions", Collections.singletonMap("region", Collections.singletonMap("value", region)));
    }
    metric.put("facts", Collections.singletonMap("amount", 1));
    return metric;
  }
}
