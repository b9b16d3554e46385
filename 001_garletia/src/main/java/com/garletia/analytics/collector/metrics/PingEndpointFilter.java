/*
 * Drops events whose "endpoint" dimension equals the internal ping path, by returning an empty
 * collection, and passes every other event through unchanged as a one-element collection.
 */
package com.garletia.analytics.collector.metrics;

import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.Fact;

import java.util.Collection;
import java.util.Collections;

public class PingEndpointFilter implements EventMapper<Fact, Fact> {
    public static final String INTERNAL_PING_ENDPOINT = "/____ping____";
    @Override
    public Collection<Event<Fact>> process(Event<Fact> event) {
        // Putting the constant first means an event whose endpoint is null does not throw; that
        // event passes through.
        if (INTERNAL_PING_ENDPOINT.equals(event.getValue().getDimension("endpoint"))) {
            return Collections.emptyList();
        } else {
            return Collections.singleton(event);
        }
    }
}
