/*
 * Mutable settings for one event aggregation: a base and an aggregated event name, a period,
 * metric names split into long and double lists, dimensions to retain or collapse, and three size
 * limits. Numeric fields are primitive long, so an absent value reads as 0 rather than null. The
 * name and list fields start null.
 */
package com.garletia.analytics.collector.config.model;

import java.util.List;

import javax.annotation.Nullable;

public class EventAggregation {
    @Nullable
    private String aggregatedEventName;
    @Nullable
    private String baseEventName;
    /**
     * No unit is attached to the period, and a value of 0 cannot be told apart from one never set.
     */
    private long aggregationPeriod;
    /**
     * List setters store the caller's list by reference and getters hand back that same list, so
     * changes made through either side show up in this object.
     */
    @Nullable
    private List<String> longMetrics;
    @Nullable
    private List<String> doubleMetrics;
    @Nullable
    private List<String> retainingDimensions;
    @Nullable
    private List<String> collapsableDimensions;
    /**
     * None of the three sizes is validated; negatives are kept as stored.
     */
    private long outputSize;
    private long containerSize;
    private long samplingSize;
    
    @Nullable
    public String getAggregatedEventName() {
        return aggregatedEventName;
    }
    public void setAggregatedEventName(String aggregatedEventName) {
        this.aggregatedEventName = aggregatedEventName;
    }
    @Nullable
    public String getBaseEventName() {
        return baseEventName;
    }
    public void setBaseEventName(String baseEventName) {
        this.baseEventName = baseEventName;
    }
    public long getAggregationPeriod() {
        return aggregationPeriod;
    }
    public void setAggregationPeriod(long aggregationPeriod) {
        this.aggregationPeriod = aggregationPeriod;
    }
    @Nullable
    public List<String> getLongMetrics() {
        return longMetrics;
    }
    public void setLongMetrics(List<String> longMetrics) {
        this.longMetrics = longMetrics;
    }
    @Nullable
    public List<String> getDoubleMetrics() {
        return doubleMetrics;
    }
    public void setDoubleMetrics(List<String> doubleMetrics) {
        this.doubleMetrics = doubleMetrics;
    }
    @Nullable
    public List<String> getRetainingDimensions() {
        return retainingDimensions;
    }
    public void setRetainingDimensions(List<String> retainingDimensions) {
        this.retainingDimensions = retainingDimensions;
    }
    @Nullable
    public List<String> getCollapsableDimensions() {
        return collapsableDimensions;
    }
    public void setCollapsableDimensions(List<String> collapsableDimensions) {
        this.collapsableDimensions = collapsableDimensions;
    }
    public long getOutputSize() {
        return outputSize;
    }
    public void setOutputSize(long outputSize) {
        this.outputSize = outputSize;
    }
    public long getContainerSize() {
        return containerSize;
    }
    public void setContainerSize(long containerSize) {
        this.containerSize = containerSize;
    }
    public long getSamplingSize() {
        return samplingSize;
    }
    public void setSamplingSize(long samplingSize) {
        this.samplingSize = samplingSize;
    }
}
