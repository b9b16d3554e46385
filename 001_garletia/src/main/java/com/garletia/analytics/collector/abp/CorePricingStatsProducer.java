/*
 * Builds one CORE_PRICING_STATS fact per call to produce(), combining the provider's counters with
 * organisation, environment, asset and worker identifiers taken from the configuration. The worker
 * id is trimmed once in the constructor and reused for every fact. The counters and the shutdown
 * flag are read again on each call. A disabled provider yields no event at all.
 */
package com.garletia.analytics.collector.abp;

import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.config.DeploymentType;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventProducer;
import com.garletia.analytics.collector.pipeline.Fact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class produces CORE_PRICING_STATS metric
 */
public class CorePricingStatsProducer implements EventProducer<Fact> {

    private static final Logger LOGGER = LogManager.getLogger(CorePricingStatsProducer.class);

    private CorePricingStatsProvider corePricingStatsProvider;
    private final String assetId;
    private final Configuration configuration;
    @Nullable
    private final String workerId;

    public CorePricingStatsProducer(CorePricingStatsProvider corePricingStatsProvider, Configuration configuration) {
        this.corePricingStatsProvider = corePricingStatsProvider;
        this.assetId = configuration.getCorePricingAssetId();
        this.configuration = configuration;
        this.workerId = obfuscateWorkerId(configuration);
    }

    @Nullable
    String obfuscateWorkerId(Configuration configuration) {
        String workerId = configuration.getRuntimeId();
        if(configuration.getDeploymentType() == DeploymentType.RTF && workerId != null) {
            String appName = configuration.getRtfAppName();
            if(appName != null && workerId.startsWith(appName)) {
                workerId = workerId.substring(appName.length() + 1); // + 1 to skip the dash
            } else {
                // heuristic approach to guess app name and replica ID in case appName is not set.
                int pos = workerId.lastIndexOf("-");
                if(pos > 0) {
                    pos = workerId.lastIndexOf("-", pos - 1);
                    if(pos >= 0) {
                        workerId = workerId.substring(pos + 1);
                    }
                }
            }

        }
        return workerId;
    }

    @Override
    public Collection<Event<Fact>> produce() {
        // A disabled provider produces an empty list rather than a fact with zero counts, so
        // downstream sees nothing for this cycle.
        if (!corePricingStatsProvider.isEnabled()) {
            return Collections.emptyList();
        }

        Collection<Event<Fact>> result = new ArrayList<>();
        Fact fact = new Fact();
        // A fresh random id on every call keeps each emitted fact distinct even when all other
        // values repeat.
        fact.setDimension("id", UUID.randomUUID().toString());
        fact.setLongMetric("timestamp", System.currentTimeMillis());
        fact.setDimension("master_org_id", configuration.getMasterOrgId());
        fact.setDimension("org_id", configuration.getOrgId());
        fact.setDimension("env_id", configuration.getEnvId());
        fact.setDimension("asset_id", assetId);
        fact.setDimension("worker_id", workerId);
        fact.setLongMetric("usage_count", corePricingStatsProvider.getUsageCount());
        fact.setLongMetric("public_usage_count", corePricingStatsProvider.getPublicUsageCount());
        //flow counting metrics are only sent if shutdown is not requested.
        if (!configuration.isShutdownRequested()) {
            fact.setLongMetric("flow_count", corePricingStatsProvider.getFlowCount());
            fact.setLongMetric("flow_count_pilot", corePricingStatsProvider.getFlowCountPilot());
        } else {
            LOGGER.info("Shutdown requested, skipping CORE_PRICING_STATS_FLOW_COUNT metric");
        }

        result.add(new Event<>(fact));
        return result;
    }
}
