/*
 * Checks the OpenTelemetry pipeline files the collector writes under am/config/pipelines on start
 * and on deployment. After start, otel-config.yml must name the org, the server and the pipelines
 * directory, and each of the four metric logs must have a YAML file listing its log path and
 * environment id. Deploying an app that logs to a file adds a per-app file, and undeploying it
 * deletes that file.
 */
package com.garletia.analytics.collector;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.analytics.collector.agent.RunningCollector;
import com.garletia.stubs.mule4.MuleApplications;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.mule.runtime.deployment.model.api.application.Application;

/** OTel common and metric pipeline configs on a hybrid runtime; a log pipeline per app, gone on undeploy. */
class PipelineConfigTest {

  /**
   * The whole file is read as UTF-8 so the assertions can test for substrings.
   */
  private static String read(Path file) throws Exception {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }

  @Test
  void writesPipelineConfigsFromTheShippedTemplates() throws Exception {
    try (RunningCollector collector = new RunningCollector(Collections.<String, String>emptyMap(),
        RunningCollector.runtimeConfig(), null)) {
      // The path is resolved before start, but the files are only checked after start.
      Path pipelines = collector.muleHome.resolve("am").resolve("config").resolve("pipelines");
      collector.host.start();

      String otel = read(pipelines.resolve("otel-config.yml"));
      assertTrue(otel.contains("org_id: " + RunningCollector.ORG) && otel.contains("server_id: " + RunningCollector.SERVER)
          && otel.contains("directory: " + pipelines), otel);
      for (String log : new String[] {"_metric", "_v2_metric", "_custom_metric", "_raw_api_metric"}) {
        String metric = read(pipelines.resolve(log + ".yml"));
        assertTrue(metric.contains("- " + collector.log(log + ".log")) && metric.contains("env_id: " + RunningCollector.ENV),
            metric);
      }

      Application app = MuleApplications.create("orders", false);
      Path appLog = collector.log("orders.log");
      // The log file is set before deploy because the per-app pipeline must list that exact path.
      MuleApplications.logTo(app, appLog);
      collector.deploymentService.deploy(app);
      Path appPipeline = pipelines.resolve("orders.yml");
      String appConfig = read(appPipeline);
      assertTrue(appConfig.contains("- " + appLog) && appConfig.contains("app_id: orders"), appConfig);

      collector.deploymentService.undeploy("orders");
      // The deletion is checked right after undeploy with no waiting, so undeploy must remove the
      // file before it returns.
      assertFalse(Files.exists(appPipeline));
    }
  }
}
