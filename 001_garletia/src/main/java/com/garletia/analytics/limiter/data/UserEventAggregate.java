/*
 * Accumulates the events that share one vector of collapsible values. The constructor lays out one
 * metric aggregate per metric dimension: long metrics first, then double metrics. addEvent bumps
 * the count and feeds each event's metrics into that layout, while addEventCount only adds to the
 * count. mergeAggregate folds another aggregate in index by index, so both sides must be built
 * with the same dimension arrays.
 */
package com.garletia.analytics.limiter.data;

import com.garletia.analytics.limiter.EventAggregate;
import com.garletia.analytics.limiter.MetricAggregate;
import com.garletia.analytics.limiter.NamePath;
import com.garletia.analytics.limiter.UserEvent;

/**
 * The events sharing one vector of collapsible values: their count, a sample event and their metric aggregates.
 */
public class UserEventAggregate implements EventAggregate {

  private final UserEvent sampleEvent;
  private final ValueVector valueVector;
  private final NamePath[] collapsibleDims;
  private final NamePath[] longMetricDims;
  private final NamePath[] doubleMetricDims;
  private final MetricAggregate[] metricAggregates;
  private int eventCount;

  public UserEventAggregate(UserEvent sample, ValueVector collapsibleValues, NamePath[] collapsibleDims,
      NamePath[] longMetricDims, NamePath[] doubleMetricDims) {
    this.sampleEvent = sample;
    this.valueVector = collapsibleValues;
    this.collapsibleDims = collapsibleDims;
    // Null metric lists become empty arrays, so the length arithmetic and the event lookups below
    // never see null.
    this.longMetricDims = longMetricDims == null ? new NamePath[0] : longMetricDims;
    this.doubleMetricDims = doubleMetricDims == null ? new NamePath[0] : doubleMetricDims;
    int numMetrics = this.longMetricDims.length + this.doubleMetricDims.length;
    if (numMetrics == 0) {
      // With no metric dimensions, no array is made and getMetricAggregates returns null.
      this.metricAggregates = null;
    } else {
      // Long metrics occupy the first indices and double metrics follow them. With 2 long and 1
      // double dimension, indices 0 and 1 hold the longs and index 2 holds the double.
      this.metricAggregates = new MetricAggregate[numMetrics];
      for (int i = 0; i < this.longMetricDims.length; i++) {
        metricAggregates[i] = new MetricAggregateImpl(this.longMetricDims[i], false);
      }
      for (int i = 0; i < this.doubleMetricDims.length; i++) {
        metricAggregates[this.longMetricDims.length + i] = new MetricAggregateImpl(this.doubleMetricDims[i], true);
      }
    }
    this.eventCount = 0;
  }

  @Override
  public void addEvent(UserEvent event) {
    // The count rises even when there are no metrics to aggregate.
    eventCount++;
    if (metricAggregates == null) {
      return;
    }
    // The loop runs over the length of the returned array and assumes it lines up with
    // longMetricDims, index for index.
    long[] longs = event.getLongMetrics(longMetricDims);
    for (int i = 0; i < longs.length; i++) {
      metricAggregates[i].appendLong(longs[i]);
    }
    double[] doubles = event.getDoubleMetrics(doubleMetricDims);
    for (int i = 0; i < doubles.length; i++) {
      // Double values are shifted past the long slots, matching the layout built in the
      // constructor.
      metricAggregates[longMetricDims.length + i].appendDouble(doubles[i]);
    }
  }

  public void mergeAggregate(UserEventAggregate other) {
    // Counts always add up. Metrics merge only when both sides have aggregates, so an aggregate
    // without metrics contributes its count alone.
    eventCount += other.eventCount;
    if (metricAggregates != null && other.metricAggregates != null) {
      for (int i = 0; i < metricAggregates.length; i++) {
        // Merging index by index pairs unrelated metrics unless both aggregates were built with
        // the same long and double dimensions.
        metricAggregates[i].merge(other.metricAggregates[i]);
      }
    }
  }

  /**
   * Adds to the event count only (no metrics).
   *
   * @return the number of events added
   */
  @Override
  public int addEventCount(int addThis) {
    // Only the count changes, so metric statistics no longer cover every counted event.
    eventCount += addThis;
    return addThis;
  }

  @Override
  public int getEventCount() {
    return eventCount;
  }

  @Override
  public UserEvent getSampleEvent() {
    return sampleEvent;
  }

  @Override
  public ValueVector getValueVector() {
    return valueVector;
  }

  @Override
  public NamePath[] getCollapsibleDimensions() {
    return collapsibleDims;
  }

  @Override
  public Object[] getCollapsibleValues() {
    // A copy of the vector's values is returned, so callers cannot change the key the vector was
    // hashed with.
    return valueVector == null ? null : valueVector.values.clone();
  }

  @Override
  public MetricAggregate[] getMetricAggregates() {
    // The internal array is returned, or null when there are no metrics.
    return metricAggregates;
  }
}
