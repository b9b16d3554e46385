/*
 * Holds one record of named string dimensions, integer and floating metrics, two fixed flags and
 * an optional enum-keyed attribute map. The setters keep absent values out of the maps: a null or
 * empty dimension, or a null metric, deletes the key instead of storing it. The UserEvent lookups
 * read the same maps by the text of each NamePath, giving null for an absent dimension and zero
 * for an absent metric. convert builds a Fact from a MetricRecord, sorting each value into a
 * double metric, a long metric or a dimension by checking the metric sets of Metrics.
 */
package com.garletia.analytics.collector.pipeline;

import com.google.common.primitives.Doubles;
import com.google.common.primitives.Longs;
import com.garletia.analytics.collector.log.MetricRecord;
import com.garletia.analytics.collector.metrics.Metrics;
import com.garletia.analytics.collector.util.Tuple;
import com.garletia.analytics.limiter.NamePath;
import com.garletia.analytics.limiter.UserEvent;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * Fact represents key-value structures of data that are exposed for
 * aggregations. As such it holds three kinds of data: dimensions,
 * longMetrics and doubleMetrics. A fact could be represented as:
 * <pre>
 * {@code {
 *   org_id: "123",
 *   app_id: "abc",
 *   _time: 342134,
 *   _count: 1,
 *   duration: 1204
 * }}
 * </pre>
 *
 */

public class Fact implements UserEvent {

    public static enum Attribute {
        BASE_PATH, ACTION, API_GATEWAY_INVOLVED
    }

    /**
     * The three maps are stored as passed in, not copied, so a caller that keeps a reference sees
     * every later set call, and its own changes show up here.
     */
    private final Map<String, String> dimensions;
    private final Map<String, Long> longMetrics;
    private final Map<String, Double> doubleMetrics;
    private final boolean aggregated;
    private final boolean limited;

    /**
     * Stays null until the first setAttribute call, so facts without attributes carry no map.
     */
    @Nullable
    private EnumMap<Attribute, Object> attributes;

    public Fact() {
        this(new HashMap<String, String>(),
             new HashMap<String, Long>(),
             new HashMap<String, Double>(), false, false);
    }

    public Fact(boolean aggregated, boolean limited) {
        this(new HashMap<String, String>(),
                new HashMap<String, Long>(),
                new HashMap<String, Double>(), aggregated, limited);
    }

    public Fact(Map<String, String> dimensions) {
        this(dimensions,
             new HashMap<String, Long>(),
             new HashMap<String, Double>(), false, false);
    }

    public Fact(Map<String, String> dimensions,
                Map<String, Long> longMetrics,
                Map<String, Double> doubleMetrics,
                boolean aggregated, boolean limited)
    {
        this(null, dimensions, longMetrics, doubleMetrics, aggregated, limited);
    }

    public Fact(@Nullable EnumMap<Attribute, Object> attributes,
                Map<String, String> dimensions,
                Map<String, Long> longMetrics,
                Map<String, Double> doubleMetrics,
                boolean aggregated, boolean limited)
    {
        this.attributes = attributes;
        this.dimensions = dimensions;
        this.longMetrics = longMetrics;
        this.doubleMetrics = doubleMetrics;
        this.aggregated = aggregated;
        this.limited = limited;
    }
    
    @Override
    public String toString() {
        return "Fact[dimensions=" + dimensions + ", longMetrics=" + longMetrics + ", doubleMetrics="
               + doubleMetrics + ", aggregated=" + aggregated + 
               ", limited=" + limited + ", attributes=" + attributes + "]";
    }

    /**
     * Returns the key view of the backing map, so removals through it delete dimensions.
     */
    public Set<String> getDimensions() {
        return dimensions.keySet();
    }
    
    /**
     * Unlike getDimensions, this returns a copy, so edits to it do not reach the fact.
     */
    public Map<String, String> getDimensionMap() {
        return new HashMap<String, String>(dimensions);
    }

    @Nullable
    public String getDimension(String name) {
        return dimensions.get(name);
    }

    public void setDimension(String name, @Nullable String value) {
        // StringUtils.isNotEmpty is false for both null and the empty string, so either one
        // removes the dimension instead of storing it.
        if (StringUtils.isNotEmpty(value)) {
            dimensions.put(name, value);
        } else {
            dimensions.remove(name);
        }
    }

    public Set<String> getLongMetrics() {
        return longMetrics.keySet();
    }

    @Nullable
    public Long getLongMetric(String name) {
        return longMetrics.get(name);
    }

    public void setLongMetric(String name, @Nullable Long value) {
        if (value != null) {
            longMetrics.put(name, value);
        } else {
            longMetrics.remove(name);
        }
    }

    public Set<String> getDoubleMetrics() {
        return doubleMetrics.keySet();
    }

    @Nullable
    public Double getDoubleMetric(String name) {
        return doubleMetrics.get(name);
    }

    public void setDoubleMetric(String name, @Nullable Double value) {
        if (value != null) {
            doubleMetrics.put(name, value);
        } else {
            doubleMetrics.remove(name);
        }
    }

    @Override
    @Nullable
    public Object getDimensionValue(NamePath dimName) {
        // Looks up the NamePath's string form, the same name that setDimension uses.
        return getDimension(dimName.toString());
    }

    @Override
    public Object[] getDimensionValues(NamePath[] dimNames) {
        Object[] result = new Object[dimNames.length];
        for (int i = 0; i < dimNames.length; i++) {
            result[i] = getDimensionValue(dimNames[i]);
        }
        return result;
    }

    @Override
    public long[] getLongMetrics(NamePath[] metricNames) {
        long[] result = new long[metricNames.length];
        for (int i = 0; i < metricNames.length; i++) {
            // A missing metric reads as 0 rather than null, so for names a and b with only a set
            // to 5 the result is [5, 0].
            result[i] = ObjectUtils.defaultIfNull(
                    getLongMetric(metricNames[i].toString()), 0L);
        }
        return result;
    }

    @Override
    public double[] getDoubleMetrics(NamePath[] metricNames) {
        double[] result = new double[metricNames.length];
        for (int i = 0; i < metricNames.length; i++) {
            // Same default as the long variant: an absent double metric becomes 0.0.
            result[i] = ObjectUtils.defaultIfNull(
                    getDoubleMetric(metricNames[i].toString()), 0.0);
        }
        return result;
    }

    public boolean isAggregated() {
        return aggregated;
    }
    
    public boolean isLimited() {
        return limited;
    }
    
    /**
     * Returns the key view of the attribute map, or an immutable empty set when no attribute was
     * ever set.
     */
    public Set<Attribute> getAttributes() {
        if (attributes != null) {
            return attributes.keySet();
        } else {
            return Collections.<Attribute>emptySet();
        }
    }
    
    @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
    @Nullable
    public <T> T getAttribute(Attribute attr) {
        if (attributes != null) {
            // The cast is unchecked, so a wrong type argument fails with ClassCastException where
            // the caller assigns the result, not here.
            return (T)attributes.get(attr);
        }
        return null;
    }

    public void setAttribute(Attribute attr, @Nullable Object value) {
        if (attributes == null) {
            attributes = new EnumMap<>(Attribute.class);
        }
        // EnumMap accepts null values, so setting null keeps the key listed by getAttributes while
        // getAttribute returns null.
        attributes.put(attr, value);
    }
    
    public static Fact convert(MetricRecord record, String metricName) {
        Fact fact = new Fact();
        // Set before the tags, so a tag named metric_name overwrites it, and such a tag with an
        // empty value removes it.
        fact.setDimension("metric_name", metricName);
        for (Tuple<String, String> tuple : record.getTags()) {
            fact.setDimension(tuple.first(), tuple.second());
        }
        // The timestamp is the time of conversion, not a value taken from the record.
        fact.setLongMetric("_time", System.currentTimeMillis());
        for (Tuple<String, String> tuple : record.getValues()) {
            // A name listed as a double metric in either set takes precedence over the long sets;
            // names in neither set become dimensions.
            if (Metrics.SYSTEM_METRIC.getDoubleMetrics().contains(tuple.first()) ||
                    Metrics.APP_STATS_METRIC.getDoubleMetrics().contains(tuple.first())) {
                // Doubles.tryParse returns null for unparsable text, which setDoubleMetric turns
                // into a removal, so a bad value is dropped rather than throwing.
                fact.setDoubleMetric(tuple.first(), Doubles.tryParse(tuple.second()));
            }
            else if (Metrics.SYSTEM_METRIC.getLongMetrics().contains(tuple.first())||
                    Metrics.APP_STATS_METRIC.getLongMetrics().contains(tuple.first())) {
                // Longs.tryParse likewise yields null for text such as 1.5, so that metric is
                // dropped.
                fact.setLongMetric(tuple.first(), Longs.tryParse(tuple.second()));
            }
            else {
                fact.setDimension(tuple.first(), tuple.second());
            }
        }
        return fact;
    }
}
