/*
 * Turns one event into zero or more events; an empty result drops the input.
 */
package com.garletia.analytics.collector.pipeline;

import java.util.Collection;

public interface EventMapper<I, O> {

    Collection<Event<O>> process(Event<I> event);
}
