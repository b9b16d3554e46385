/*
 * Contract for sources that return a collection of metric records for a given list of string-pair
 * tags.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.analytics.collector.log.MetricRecord;
import com.garletia.analytics.collector.util.Tuple;

import java.util.Collection;
import java.util.List;

public interface MetricProvider {
  public Collection<MetricRecord> getMetrics(List<Tuple<String, String>> tags);
}
