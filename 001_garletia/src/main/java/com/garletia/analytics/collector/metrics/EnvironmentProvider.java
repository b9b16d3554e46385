/*
 * Stamps facts with the runtime's identity (org, environment, cluster, worker, app, optional
 * server and deployment type). It does this either on events passing through process or on a fresh
 * empty fact in produce. The identity values are copied from the configuration once in the
 * constructor, so later configuration changes are not seen. An event is dropped whenever org,
 * environment, runtime or deployment type is missing.
 */
package com.garletia.analytics.collector.metrics;

import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.config.DeploymentType;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.EventProducer;
import com.garletia.analytics.collector.pipeline.Fact;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nullable;

public class EnvironmentProvider implements EventMapper<Fact, Fact>, EventProducer<Fact> {
  Configuration configuration;
  @Nullable
  String appId;
  @Nullable
  String orgId;
  @Nullable
  String envId;
  @Nullable
  String clusterId;
  @Nullable
  String runtimeId;
  @Nullable
  String serverId;
  @Nullable
  DeploymentType deploymentType;

  public EnvironmentProvider(Configuration configuration, @Nullable String appId) {
    this.appId = appId;
    this.configuration = configuration;
    orgId = configuration.getOrgId();
    envId = configuration.getEnvId();
    clusterId = configuration.getClusterId();
    runtimeId = configuration.getRuntimeId();
    serverId = configuration.getServerId();
    deploymentType = configuration.getDeploymentType();
  }

  @Override
  public Collection<Event<Fact>> process(Event<Fact> event) {
    Fact fact = event.getValue();

    // cluster_id and app_id are not part of this check, so they can be written as null. Only
    // server_id is skipped when absent.
    if (orgId != null && envId != null
        && runtimeId != null && deploymentType != null) {
      fact.setDimension("deployment_type", deploymentType.name());
      fact.setDimension("org_id", orgId);
      fact.setDimension("env_id", envId);
      fact.setDimension("cluster_id", clusterId);
      fact.setDimension("worker_id", runtimeId);
      fact.setDimension("app_id", appId);
      if (serverId != null) {
        fact.setDimension("server_id", serverId);
      }
      // The incoming fact is changed in place and rewrapped with the original event time.
      return Collections.singleton(new Event<>(event.getTime(), fact));
    } else {
      return Collections.emptyList();
    }

  }

  @Override
  public Collection<Event<Fact>> produce() {
    Fact fact = new Fact();
    // produce returns an empty collection under the same conditions that make process drop an
    // event.
    return process(new Event<>(fact));
  }
}
