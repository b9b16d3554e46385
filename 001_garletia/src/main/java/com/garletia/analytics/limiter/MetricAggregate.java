/*
 * A running aggregate for one named metric, held as either double or long values; callers append
 * single values, and can copy an aggregate or merge another one into it.
 */
package com.garletia.analytics.limiter;

public interface MetricAggregate {

    static final int SUM = 0;
    static final int SUM_SQUARED = 1;
    static final int MIN = 2;
    static final int MAX = 3;
    static final int NUM_VALUES = 4;

    public NamePath getMetricName();

    public boolean isDoubleMetric();

    public double[] getAsDouble();

    public long[] getAsLong();

    public void appendDouble(double metric);

    public void appendLong(long metric);

    public MetricAggregate duplicate();

    public void merge(MetricAggregate m);
}
