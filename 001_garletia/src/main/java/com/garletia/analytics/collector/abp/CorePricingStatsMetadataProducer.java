/*
 * Each produce call creates a new Event and Fact, so no fact instance is shared between calls, and
 * the returned singleton collection cannot be modified.
 */
package com.garletia.analytics.collector.abp;

import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventProducer;
import com.garletia.analytics.collector.pipeline.Fact;

import java.util.Collection;
import java.util.Collections;

/**
 * Produces a single event holding an empty Fact.
 */
public class CorePricingStatsMetadataProducer implements EventProducer<Fact> {

    @Override
    public Collection<Event<Fact>> produce() {
        return Collections.singleton(new Event<>(new Fact()));
    }
}
