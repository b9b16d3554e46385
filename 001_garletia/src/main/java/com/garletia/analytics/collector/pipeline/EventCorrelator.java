/*
 * Answers whether an event with the given grouping key is known to it.
 */
package com.garletia.analytics.collector.pipeline;

public interface EventCorrelator {

  boolean containsEventWithGroupingKey(Object groupingKey);
}
