/*
 * Holds one converted metric event: a timestamp, a type name, two flags, three string-keyed maps
 * and an optional custom metric name. The constructor copies every map into a Guava ImmutableMap,
 * so later changes to the caller's maps do not reach the event. The getters return those copies,
 * which callers cannot modify.
 */
package com.garletia.analytics.collector.metrics;

import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

public final class MetricEvent {

  private final long time;
  private final String type;
  private final boolean aggregated;
  private final boolean limited;
  private final ImmutableMap<String, String> commons;
  private final ImmutableMap<String, Object> facts;
  private final ImmutableMap<String, String> customDimensions;

  @Nullable
  private final String customMetricName;

  /**
   * Short form used for non-nested events: custom dimensions become an empty map and the custom
   * metric name is null.
   */
  public MetricEvent(long time, String type, boolean aggregated, boolean limited, Map<String, String> commons,
                     Map<String,Object> facts){
    this(time, type, aggregated, limited, commons, facts, Collections.emptyMap(), null);
  }

  public MetricEvent(long time, String type, boolean aggregated, boolean limited, Map<String, String> commons,
                     Map<String,Object> facts, Map<String, String> customDimensions, @Nullable String customMetricName){
    this.time = time;
    this.type = type;
    this.aggregated = aggregated;
    this.limited = limited;
    // ImmutableMap.copyOf throws NullPointerException on a null map, key or value, so each of the
    // three maps passed in must be non-null and hold no nulls.
    this.commons = ImmutableMap.copyOf(commons);
    this.facts = ImmutableMap.copyOf(facts);
    this.customDimensions = ImmutableMap.copyOf(customDimensions);
    this.customMetricName = customMetricName;
  }

  public long getTime()
  {
    return time;
  }

  public String getType()
  {
    return type;
  }

  public boolean isAggregated()
  {
    return aggregated;
  }

  public boolean isLimited()
  {
    return limited;
  }

  public ImmutableMap<String, String> getCommons()
  {
    return commons;
  }

  public ImmutableMap<String,Object> getFacts()
  {
    return facts;
  }

  @Nullable
  public String getCustomMetricName() { return customMetricName; }

  public ImmutableMap<String,String> getCustomDimensions() {return customDimensions; }
}
