/*
 * Sink that receives one event per call and returns nothing.
 */
package com.garletia.analytics.collector.pipeline;

public interface EventConsumer<I> {

    void consume(Event<I> event);
}
