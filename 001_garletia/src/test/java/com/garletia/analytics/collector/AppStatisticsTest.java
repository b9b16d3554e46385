/*
 * Checks that a running collector, given the mule_stats and abp_metrics properties, reads a stub
 * application's statistics and writes mule_stats and payload_stats records to _v2_metric.log. The
 * test seeds three received events and one execution error before start, starts the host, adds one
 * payload statistic once the collector has switched payload statistics on, and then waits for the
 * matching lines.
 */
package com.garletia.analytics.collector;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.analytics.collector.agent.RunningCollector;
import com.garletia.stubs.mule4.MuleApplications;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mule.runtime.core.api.management.stats.AllStatistics;
import org.mule.runtime.core.api.management.stats.PayloadStatistics;
import org.mule.runtime.deployment.model.api.application.Application;

/** mule_stats and payload_stats read from the application's statistics on a schedule. */
class AppStatisticsTest {

  @Test
  void writesMuleStatsAndPayloadStatsFromTheAppStatistics() throws Exception {
    Application app = MuleApplications.create("stats-app", false);
    AllStatistics stats = MuleApplications.statistics(app);
    // These three received events and the one execution error below are the totals awaited later
    // as message_count 3 and error_count 1.
    for (int i = 0; i < 3; i++) {
      stats.getApplicationStatistics().incReceivedEvents();
    }
    stats.getApplicationStatistics().incExecutionError();
    Map<String, String> properties = new HashMap<>();
    properties.put("anypoint.platform.config.analytics.agent.mule_stats.enabled", "true");
    properties.put("anypoint.platform.config.analytics.agent.abp_metrics.enabled", "true");
    properties.put("anypoint.platform.config.analytics.agent.abp_metrics.frequency", "300");
    try (RunningCollector collector = new RunningCollector(properties, RunningCollector.runtimeConfig(), app)) {
      collector.host.start();

      assertTrue(stats.isPayloadStatisticsEnabled(), "the collector turns payload statistics on");
      // The payload statistic is created only after start, so the awaited payload_stats line must
      // come from a later read: one invocation, 120 input and 480 output bytes.
      PayloadStatistics request = stats.computePayloadStatisticsIfAbsent("stats-flow/processors/0", "http:request");
      request.incrementInvocationCount();
      request.addInputByteCount(120);
      request.addOutputByteCount(480);

      // the first mule_stats record of a session is 0 and 0; then come the application's totals
      String v2 = "_v2_metric.log";
      // Each predicate tests substrings of one JSON line, so field order and any other fields in
      // the record do not matter.
      collector.awaitLine(v2, l -> l.contains("\"mule_stats\"") && l.contains("\"message_count\":0"));
      collector.awaitLine(v2, l -> l.contains("\"mule_stats\"") && l.contains("\"message_count\":3")
          && l.contains("\"error_count\":1") && l.contains("\"app_id\":\"stats-app\""));
      collector.awaitLine(v2, l -> l.contains("\"payload_stats\"") && l.contains("\"component\":\"http:request\"")
          && l.contains("\"invocation_count\":1") && l.contains("\"input_size\":120") && l.contains("\"output_size\":480"));
    }
  }
}
