/*
 * Turns a pipeline event holding a fact into a MetricEvent. The fact's metadata and per-type
 * batcher settings decide where each dimension and metric goes. convert looks up the settings by
 * the fact type name and sends each dimension to commons, event values, custom dimensions or the
 * custom metric name. It then keeps only the long and double metrics whose base name the metadata
 * declares.
 */
package com.garletia.analytics.collector.metrics;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.Fact;
import com.garletia.analytics.collector.pipeline.FactMeta;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class MetricEventUtils {

    private MetricEventUtils(){
        // utility class
    }

    /**
     * Converts the collected event to an analytics understandable event.
     */
    public static MetricEvent convert(final FactMeta factMeta, Event<Fact> event, ImmutableMap<String, BatcherSettings> batcherSettingsMap) {

        final Fact fact = event.getValue();
        // A type with no entry gets no settings: nested is false and both tag sets are empty, so
        // every dimension goes through the retaining, collapsible and prefix filter below.
        final BatcherSettings batcherSettings = batcherSettingsMap.get(factMeta.getName());
        final boolean nested = batcherSettings != null && batcherSettings.isNested();
        final ImmutableSet<String> configuredCommons = batcherSettings != null ? batcherSettings.getCommonsSettings() : ImmutableSet.of();
        final ImmutableSet<String> configuredForceEvents = batcherSettings != null ? batcherSettings.getForceEventsSettings() : ImmutableSet.of();

        String customMetricName = null;

        final Map<String, String> commons = new HashMap<>();
        final Map<String, Object> eventValues = new HashMap<>();
        final Map<String, String> customDimensions = new HashMap<>();

        for (Map.Entry<String, String> entry : fact.getDimensionMap().entrySet()) {
            final String dimension = entry.getKey();
            final String dimensionValue = entry.getValue();

            // Commons is checked first, so a dimension listed as common never reaches the later
            // branches; with the settings in Metrics, app_id for the API types lands in commons
            // even though those types also declare it as a retaining dimension.
            if (configuredCommons.contains(dimension)){
                commons.put(dimension, dimensionValue);
            } else if (Metrics.METRIC_NAME_TAG.equals(dimension)) {
                customMetricName = dimensionValue; // not added to the values

                // system metrics still carry the metric name among their values
                if (factMeta.getName().equals(Metrics.SYSTEM_METRIC_NAME)){
                    eventValues.put(Metrics.METRIC_NAME_TAG, customMetricName);
                }
            } else {
                if (nested){
                    customDimensions.put(dimension, dimensionValue);
                } else {
                    // Non-nested types drop any dimension the metadata does not declare, unless
                    // its name starts with base64. or viz.
                    if(factMeta.getRetainingDimensions().contains(dimension)
                            || factMeta.getCollapsibleDimensions().contains(dimension)
                            || dimension.startsWith("base64.")
                            || dimension.startsWith("viz.")) {
                        eventValues.put(dimension, dimensionValue);
                    }
                }
            }

            // Runs after the branches above, so a forced dimension is added to event values even
            // when it already went into commons; for example, api_version_id for the API types
            // ends up in both maps.
            if (configuredForceEvents.contains(dimension)){
                eventValues.put(dimension, dimensionValue);
            }
        }
        for (String metric : fact.getLongMetrics()) {
            // Only the part before the first dot must be declared: response_time.count is kept
            // when response_time is declared, and a name with no dot is compared whole. A null
            // value is stored as 0.
            if (factMeta.getLongMetrics().contains(StringUtils.substringBefore(metric, "."))) {
                eventValues.put(metric, ObjectUtils.defaultIfNull(fact.getLongMetric(metric), 0L));
            }
        }
        for (String metric : fact.getDoubleMetrics()) {
            if (factMeta.getDoubleMetrics().contains(StringUtils.substringBefore(metric, "."))) {
                eventValues.put(metric, ObjectUtils.defaultIfNull(fact.getDoubleMetric(metric), 0d));
            }
        }
        // The short constructor drops the custom metric name, so for a non-nested type a
        // metric_name value survives only for the system metric, inside its event values.
        return nested ? new MetricEvent(event.getTime(), factMeta.getName(), fact.isAggregated(), fact.isLimited(), commons,
                eventValues, customDimensions, customMetricName)
                : new MetricEvent(event.getTime(), factMeta.getName(), fact.isAggregated(), fact.isLimited(), commons, eventValues);
    }

}
