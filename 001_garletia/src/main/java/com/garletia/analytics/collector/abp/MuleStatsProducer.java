/*
 * Turns counters polled from a MuleStatsProvider into per-application facts tagged with the ABP
 * session id held by Configuration. The producer keeps the provider's last start time between
 * calls. A changed start time resets the session, except on the first poll, and sends a zero-count
 * fact without reading the counters. An unchanged start time reports the counters, but skips any
 * poll where both are zero.
 */
package com.garletia.analytics.collector.abp;

import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventProducer;
import com.garletia.analytics.collector.pipeline.Fact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class MuleStatsProducer implements EventProducer<Fact> {

    private final MuleStatsProvider muleStatsProvider;
    private final String appId;
    private final Configuration config;
    /**
     * -1 means no start time has been seen yet, so the first poll never resets the session.
     */
    private long statsStartTime = -1L;

    public MuleStatsProducer(MuleStatsProvider muleStatsProvider, String appId, Configuration config) {
        this.muleStatsProvider = muleStatsProvider;
        this.appId = appId;
        this.config = config;
    }

    @Override
    public Collection<Event<Fact>> produce() {
        if (!muleStatsProvider.isEnabled()) {
            return Collections.emptyList();
        }

        long newStatsStartTime = muleStatsProvider.getStatsStartTime();
        Collection<Event<Fact>> result = new ArrayList<>();

        // Example: the first poll returns 1000, which differs from -1, so zeros are sent and 1000
        // is stored; a later poll returning 2000 resets the session first.
        if (statsStartTime != newStatsStartTime) {
            if (statsStartTime != -1) {
                // start a new abp session
                config.resetAbpSessionId();
            }
            // report 0 metrics for the new session
            Fact fact = new Fact();
            fact.setDimension("app_id", appId);
            fact.setDimension("app_session", config.getAbpSessionId());
            fact.setLongMetric("message_count", 0L);
            fact.setLongMetric("error_count", 0L);
            result.add(new Event<Fact>(fact));
            statsStartTime = newStatsStartTime;
            return result;
        }

        long messageCount = muleStatsProvider.getMessageCount();
        long errorCount = muleStatsProvider.getErrorCount();

        //don't report 0 and 0 if there are no errors or events
        if (messageCount != 0 || errorCount != 0) {
            Fact fact = new Fact();
            fact.setDimension("app_id", appId);
            fact.setDimension("app_session", config.getAbpSessionId());
            fact.setLongMetric("message_count", messageCount);
            fact.setLongMetric("error_count", errorCount);

            result.add(new Event<Fact>(fact));
        }
        return result;
    }
}
