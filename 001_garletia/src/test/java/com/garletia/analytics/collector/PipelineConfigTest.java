package com.garletia.analytics.collector;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.stubs.mule4.MuleApplications;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.deployment.model.api.application.Application;

/** A10: OTel common and metric pipeline configs on a hybrid runtime; a log pipeline per app, gone on undeploy. */
class PipelineConfigTest {

  private static String read(Path file) throws Exception {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }

  @Test
  void writesPipelineConfigsFromTheShippedTemplates(@TempDir Path home) throws Exception {
    Path config = home.resolve("am").resolve("config");
    FileUtils.copyDirectory(Paths.get("am", "config").toFile(), config.toFile());
    Path pipelines = config.resolve("pipelines");
    try (HostedCollector collector = new HostedCollector(home).hybrid()) {
      collector.start();

      String otel = read(pipelines.resolve("otel-config.yml"));
      assertTrue(otel.contains("org_id: " + HostedCollector.ORG) && otel.contains("server_id: " + HostedCollector.SERVER)
          && otel.contains("directory: " + pipelines), otel);
      for (String log : new String[] {"_metric", "_v2_metric", "_custom_metric", "_raw_api_metric"}) {
        String metric = read(pipelines.resolve(log + ".yml"));
        assertTrue(metric.contains("- " + collector.logs(log + ".log")) && metric.contains("env_id: " + HostedCollector.ENV),
            metric);
      }

      Application app = MuleApplications.create("orders", false);
      Path appLog = collector.logs("orders.log");
      MuleApplications.logTo(app, appLog);
      collector.deployments.deploy(app);
      Path appPipeline = pipelines.resolve("orders.yml");
      String appConfig = read(appPipeline);
      assertTrue(appConfig.contains("- " + appLog) && appConfig.contains("app_id: orders"), appConfig);

      collector.deployments.undeploy("orders");
      assertFalse(Files.exists(appPipeline));
    }
  }
}
