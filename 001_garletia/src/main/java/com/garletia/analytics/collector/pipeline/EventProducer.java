/*
 * Source that yields a collection of events each time produce is called.
 */
package com.garletia.analytics.collector.pipeline;

import java.util.Collection;

public interface EventProducer<O>
{
    Collection<Event<O>> produce();
}
