package com.garletia.analytics.collector.abp;

/**
 * Interface where all the data for CORE_PRICING_STATS metrics comes from
 */
public interface CorePricingStatsProvider {

    boolean isEnabled();

    long getUsageCount();

    long getFlowCount();

    long getFlowCountPilot();

    long getPublicUsageCount();
}
