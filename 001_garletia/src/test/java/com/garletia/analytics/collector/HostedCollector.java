package com.garletia.analytics.collector;

import static org.junit.jupiter.api.Assertions.fail;

import com.garletia.analytics.collector.agent.ModuleProvider;
import com.garletia.analytics.collector.config.model.RuntimeConfig;
import com.garletia.stubs.agent.AgentHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.mule.runtime.module.deployment.api.DeploymentService;

/**
 * The collector as the runtime agent runs it (ModuleProvider's injector under AgentHost), in its own Mule home,
 * with the system properties it reads set for one test and restored when closed.
 */
final class HostedCollector implements AutoCloseable {

  static final String ORG = "org-1";
  static final String ENV = "env-1";
  static final String SERVER = "server-1";

  final Path home;
  final DeploymentService deployments = new DeploymentService();
  final RuntimeConfig runtimeConfig = new RuntimeConfig();
  AgentHost host;
  private final Map<String, String> saved = new HashMap<>();

  HostedCollector(Path home) {
    this.home = home;
    set("mule.home", home.toString());
    runtimeConfig.setAggregationTimeInterval(300);
  }

  /** A hybrid (on-premises) runtime: organization, environment and server id as the agent sets them. */
  HostedCollector hybrid() {
    return set("__internal.organization.id", ORG).set("environment.id", ENV).set("__internal.server.id", SERVER);
  }

  HostedCollector set(String key, String value) {
    if (!saved.containsKey(key)) {
      saved.put(key, System.getProperty(key));
    }
    if (value == null) {
      System.clearProperty(key);
    } else {
      System.setProperty(key, value);
    }
    return this;
  }

  AgentHost start() throws Exception {
    Map<String, Object> values = new HashMap<>();
    values.put("enabled", true);
    values.put("runtimeConfig", runtimeConfig);
    host = new AgentHost(new ModuleProvider(), values, deployments);
    host.start();
    return host;
  }

  Path logs(String name) {
    return home.resolve("logs").resolve(name);
  }

  /** Waits at most 10 s for the condition. */
  static void await(String what, Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10_000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      Thread.sleep(50);
    }
  }

  /** The first line of the file that matches, waiting for it at most 10 s. */
  static String awaitLine(Path file, Predicate<String> match) throws Exception {
    String[] found = new String[1];
    await("a matching line in " + file, () -> Files.isRegularFile(file)
        && (found[0] = Files.readAllLines(file, StandardCharsets.UTF_8).stream().filter(match).findFirst().orElse(null)) != null);
    return found[0];
  }

  @Override
  public void close() throws Exception {
    try {
      if (host != null) {
        host.stop();
      }
    } finally {
      saved.forEach((key, value) -> {
        if (value == null) {
          System.clearProperty(key);
        } else {
          System.setProperty(key, value);
        }
      });
    }
  }
}
