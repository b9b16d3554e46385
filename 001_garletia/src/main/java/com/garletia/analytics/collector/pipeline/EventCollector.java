/*
 * Takes events one at a time through add and returns converted output from collect.
 */
package com.garletia.analytics.collector.pipeline;

import java.util.Collection;

public interface EventCollector<I, O>
{
    void add(Event<I> event);
    Collection<Event<O>> collect();
}
