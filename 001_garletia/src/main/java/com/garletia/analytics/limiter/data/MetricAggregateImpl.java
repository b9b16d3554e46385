/*
 * Accumulates four statistics (sum, sum of squares, minimum, maximum) for one metric. Values
 * arrive one by one through appendLong or appendDouble, or in bulk from another instance through
 * merge. Long and double values are kept in separate arrays that share one empty flag. The getters
 * convert whichever array matches doubleMetric into the type requested, and duplicate builds a
 * copy by merging into a fresh instance.
 */
package com.garletia.analytics.limiter.data;

import com.garletia.analytics.limiter.MetricAggregate;
import com.garletia.analytics.limiter.NamePath;

/**
 * Sum, sum of squares, minimum and maximum of one metric over the events of an aggregate
 * (indexed by {@link MetricAggregate#SUM} .. {@link MetricAggregate#MAX}).
 */
public class MetricAggregateImpl implements MetricAggregate {

  private final NamePath metricName;
  private final boolean doubleMetric;
  /**
   * Each array holds the four statistics at the SUM, SUM_SQUARED, MIN and MAX indices. appendLong
   * fills only longValues and appendDouble only doubleValues.
   */
  private final long[] longValues = new long[NUM_VALUES];
  private final double[] doubleValues = new double[NUM_VALUES];
  /**
   * Stays true until the first value or non-empty merge, so the first value becomes both the
   * minimum and the maximum instead of being compared with the initial zeros.
   */
  private boolean empty = true;

  public MetricAggregateImpl(NamePath metricName, boolean doubleMetric) {
    this.metricName = metricName;
    this.doubleMetric = doubleMetric;
  }

  @Override
  public NamePath getMetricName() {
    return metricName;
  }

  @Override
  public boolean isDoubleMetric() {
    return doubleMetric;
  }

  @Override
  public double[] getAsDouble() {
    if (doubleMetric) {
      // A clone is returned, so callers cannot alter the stored statistics.
      return doubleValues.clone();
    }
    double[] result = new double[NUM_VALUES];
    for (int i = 0; i < NUM_VALUES; i++) {
      result[i] = longValues[i];
    }
    return result;
  }

  @Override
  public long[] getAsLong() {
    if (!doubleMetric) {
      return longValues.clone();
    }
    long[] result = new long[NUM_VALUES];
    for (int i = 0; i < NUM_VALUES; i++) {
      // The cast truncates toward zero, so a double sum of 2.7 is reported as 2 and -2.7 as -2.
      result[i] = (long) doubleValues[i];
    }
    return result;
  }

  @Override
  public void appendDouble(double metric) {
    doubleValues[SUM] += metric;
    doubleValues[SUM_SQUARED] += metric * metric;
    doubleValues[MIN] = empty ? metric : Math.min(doubleValues[MIN], metric);
    doubleValues[MAX] = empty ? metric : Math.max(doubleValues[MAX], metric);
    empty = false;
  }

  @Override
  public void appendLong(long metric) {
    longValues[SUM] += metric;
    // The long sum and sum of squares wrap silently on overflow: any value above about 3.04e9 has
    // a square beyond Long.MAX_VALUE.
    longValues[SUM_SQUARED] += metric * metric;
    longValues[MIN] = empty ? metric : Math.min(longValues[MIN], metric);
    longValues[MAX] = empty ? metric : Math.max(longValues[MAX], metric);
    empty = false;
  }

  @Override
  public MetricAggregate duplicate() {
    MetricAggregateImpl copy = new MetricAggregateImpl(metricName, doubleMetric);
    // The copy starts empty, so merge takes the minimum and maximum straight from this instance
    // rather than comparing them with zeros.
    copy.merge(this);
    return copy;
  }

  @Override
  public void merge(MetricAggregate m) {
    // Any MetricAggregate of another class makes this cast throw ClassCastException.
    MetricAggregateImpl other = (MetricAggregateImpl) m;
    // Skipping an empty source keeps its zero minimum and maximum from pulling this one's range
    // toward 0.
    if (other.empty) {
      return;
    }
    // Sums and sums of squares simply add. For example, a minimum of 5 merged with 3 becomes 3,
    // while an empty target just takes 3.
    for (int i = SUM; i <= SUM_SQUARED; i++) {
      longValues[i] += other.longValues[i];
      doubleValues[i] += other.doubleValues[i];
    }
    longValues[MIN] = empty ? other.longValues[MIN] : Math.min(longValues[MIN], other.longValues[MIN]);
    longValues[MAX] = empty ? other.longValues[MAX] : Math.max(longValues[MAX], other.longValues[MAX]);
    doubleValues[MIN] = empty ? other.doubleValues[MIN] : Math.min(doubleValues[MIN], other.doubleValues[MIN]);
    doubleValues[MAX] = empty ? other.doubleValues[MAX] : Math.max(doubleValues[MAX], other.doubleValues[MAX]);
    empty = false;
  }
}
