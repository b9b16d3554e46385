/*
 * Builds one fact of deployment-wide dimensions (deployment type, org, environment, worker,
 * cluster and public IP) from the configuration. These values are read on every produce call
 * rather than once at construction.
 */
package com.garletia.analytics.collector.metrics;

import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventProducer;
import com.garletia.analytics.collector.pipeline.Fact;

import java.util.Collection;
import java.util.Collections;

public class ApiMetricsCommonsProducer implements EventProducer<Fact> {

  private Configuration configuration;

  public ApiMetricsCommonsProducer(Configuration configuration) {
    this.configuration = configuration;
  }

  @Override
  public Collection<Event<Fact>> produce() {
    Fact fact = new Fact();
    // String.valueOf turns a null deployment type into the text "null" instead of throwing, unlike
    // the name() call used by EnvironmentProvider.
    fact.setDimension("deployment_type", String.valueOf(configuration.getDeploymentType()));
    fact.setDimension("org_id", configuration.getOrgId());
    fact.setDimension("env_id", configuration.getEnvId());
    fact.setDimension("worker_id", configuration.getRuntimeId());
    fact.setDimension("cluster_id", configuration.getClusterId());
    fact.setDimension("public_ip", configuration.getPublicIP());

    return Collections.singleton(new Event<>(fact));
  }

}
