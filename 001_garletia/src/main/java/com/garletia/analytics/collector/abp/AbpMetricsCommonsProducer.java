/*
 * Builds one fact tagging the deployment with its type and its organisation, environment, worker
 * and cluster identifiers. Each produce call reads them afresh from the shared Configuration, so a
 * configuration change shows up in the next event.
 */
package com.garletia.analytics.collector.abp;

import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventProducer;
import com.garletia.analytics.collector.pipeline.Fact;

import java.util.Collection;
import java.util.Collections;

public class AbpMetricsCommonsProducer implements EventProducer<Fact> {

    private Configuration configuration;

    public AbpMetricsCommonsProducer(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public Collection<Event<Fact>> produce() {
        Fact fact = new Fact();
        fact.setDimension("deployment_type",String.valueOf(configuration.getDeploymentType()));
        fact.setDimension("org_id", configuration.getOrgId());
        fact.setDimension("env_id", configuration.getEnvId());
        // The runtime id is reported under the worker_id dimension, the same tag name
        // AbstractMessageHandler uses for that value.
        fact.setDimension("worker_id", configuration.getRuntimeId());
        fact.setDimension("cluster_id", configuration.getClusterId());
        return Collections.singleton(new Event<Fact>(fact));
    }
}
