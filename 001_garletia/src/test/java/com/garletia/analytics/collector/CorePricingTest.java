/*
 * Checks core pricing metering for a CloudHub-style application. Flow and event counts seeded in
 * the app's statistics must appear in a _metering_metric.log record, and a CONTEXT_STOPPING
 * notification must lead to a later record with zero usage and no flow_count. The properties leave
 * the hybrid identity keys null and supply the CloudHub organization, asset, worker and domain.
 */
package com.garletia.analytics.collector;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.analytics.collector.agent.RunningCollector;
import com.garletia.stubs.mule4.MuleApplications;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.context.notification.MuleContextNotification;
import org.mule.runtime.core.api.management.stats.AllStatistics;
import org.mule.runtime.deployment.model.api.application.Application;

/** Core pricing metering on CloudHub to _metering_metric.log; a stopping Mule context ends the flow counts. */
class CorePricingTest {

  @Test
  void metersUsageAndFlowsUntilTheContextStops() throws Exception {
    Application app = MuleApplications.create("app-1", false);
    AllStatistics stats = MuleApplications.statistics(app);
    // Two trigger flows and one APIkit flow are declared, matching the flow_count of 3 asserted
    // below.
    stats.getFlowSummaryStatistics().incrementDeclaredTriggerFlow();
    stats.getFlowSummaryStatistics().incrementDeclaredTriggerFlow();
    stats.getFlowSummaryStatistics().incrementDeclaredApikitFlow();
    for (int i = 0; i < 3; i++) {
      stats.getApplicationStatistics().incReceivedEvents();
    }
    stats.getApplicationStatistics().incMessagesDispatched();
    // CloudHub (no hybrid identity): the organization comes as csorganization.id; the asset is the application.id,
    // the app id its fullDomain
    Map<String, String> cloudHub = new HashMap<>();
    cloudHub.put("__internal.organization.id", null);
    cloudHub.put("__internal.server.id", null);
    cloudHub.put("csorganization.id", RunningCollector.ORG);
    cloudHub.put("master.organization.id", "root-org");
    cloudHub.put("application.id", "asset-1");
    // The worker id is reported with a prefix, as worker-0 in the assertion below.
    cloudHub.put("worker.id", "0");
    cloudHub.put("fullDomain", "app-1.example.test");
    cloudHub.put("anypoint.platform.config.analytics.agent.enabled", "true");
    try (RunningCollector collector = new RunningCollector(cloudHub, RunningCollector.runtimeConfig(), app)) {
      collector.host.start();

      String meter = "_metering_metric.log";
      String line = collector.awaitLine(meter, l -> l.contains("\"usage_count\":3"));
      // The trailing commas pin whole numbers, so public_usage_count 1 does not also match 10 or
      // 13, and flow_count 3 does not match 30.
      assertTrue(line.contains("\"public_usage_count\":1,") && line.contains("\"flow_count\":3,")
          && line.contains("\"root_org_id\":\"root-org\"") && line.contains("\"asset_id\":\"asset-1\"")
          && line.contains("\"worker_id\":\"worker-0\"") && line.contains("\"billable\":false"), line);

      // The notification must carry the application's own MuleContext, looked up from its registry
      // by name.
      MuleContext context = app.getRegistry().<MuleContext>lookupByName("_muleContext").get();
      // deliver's boolean result is asserted; as CollectorLifecycleTest shows, it is false when
      // the collector is stopped or switched off.
      assertTrue(collector.host.deliver(new MuleContextNotification(context, MuleContextNotification.CONTEXT_STOPPING)));
      // The stopping record is picked as the first metering line without flow_count; it keeps the
      // asset id but reports usage_count 0.
      String stopping = collector.awaitLine(meter, l -> !l.contains("flow_count"));
      assertTrue(stopping.contains("\"usage_count\":0") && stopping.contains("\"asset_id\":\"asset-1\""), stopping);
    }
  }
}
