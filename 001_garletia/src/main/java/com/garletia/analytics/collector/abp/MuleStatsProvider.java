/*
 * Supplies the counters and start time that MuleStatsProducer polls.
 */
package com.garletia.analytics.collector.abp;

public interface MuleStatsProvider {

    boolean isEnabled();

    long getMessageCount();

    long getErrorCount();

    long getStatsStartTime();
}
