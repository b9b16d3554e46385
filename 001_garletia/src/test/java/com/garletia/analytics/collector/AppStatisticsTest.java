package com.garletia.analytics.collector;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.stubs.mule4.MuleApplications;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.core.api.management.stats.AllStatistics;
import org.mule.runtime.core.api.management.stats.PayloadStatistics;
import org.mule.runtime.deployment.model.api.application.Application;

/** A7: mule_stats and payload_stats read from the application's statistics on a schedule. */
class AppStatisticsTest {

  @Test
  void writesMuleStatsAndPayloadStatsFromTheAppStatistics(@TempDir Path home) throws Exception {
    try (HostedCollector collector = new HostedCollector(home).hybrid()
        .set("anypoint.platform.config.analytics.agent.mule_stats.enabled", "true")
        .set("anypoint.platform.config.analytics.agent.abp_metrics.enabled", "true")
        .set("anypoint.platform.config.analytics.agent.abp_metrics.frequency", "300")) {
      Application app = MuleApplications.create("stats-app", false);
      AllStatistics stats = MuleApplications.statistics(app);
      for (int i = 0; i < 3; i++) {
        stats.getApplicationStatistics().incReceivedEvents();
      }
      stats.getApplicationStatistics().incExecutionError();
      collector.deployments.deploy(app);
      collector.start();

      assertTrue(stats.isPayloadStatisticsEnabled(), "the collector turns payload statistics on");
      PayloadStatistics request = stats.computePayloadStatisticsIfAbsent("stats-flow/processors/0", "http:request");
      request.incrementInvocationCount();
      request.addInputByteCount(120);
      request.addOutputByteCount(480);

      // the first mule_stats record of a session is 0 and 0; then come the application's totals
      Path v2 = collector.logs("_v2_metric.log");
      HostedCollector.awaitLine(v2, l -> l.contains("\"mule_stats\"") && l.contains("\"message_count\":0"));
      HostedCollector.awaitLine(v2, l -> l.contains("\"mule_stats\"") && l.contains("\"message_count\":3")
          && l.contains("\"error_count\":1") && l.contains("\"app_id\":\"stats-app\""));
      HostedCollector.awaitLine(v2, l -> l.contains("\"payload_stats\"") && l.contains("\"component\":\"http:request\"")
          && l.contains("\"invocation_count\":1") && l.contains("\"input_size\":120") && l.contains("\"output_size\":480"));
    }
  }
}
