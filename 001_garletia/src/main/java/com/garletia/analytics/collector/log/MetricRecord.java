/*
 * Formats a metric as one text line: the name, then comma-joined key=value tags, a space,
 * comma-joined key=value values, a space and a timestamp. The convert method builds a record from
 * a pipeline event: fact dimensions become tags, long metrics and then double metrics become
 * values, and the event time becomes the timestamp. The getters return the record's own lists.
 */
package com.garletia.analytics.collector.log;

import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.Fact;
import com.garletia.analytics.collector.util.Strings;
import com.garletia.analytics.collector.util.Tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;

public class MetricRecord {
  /**
   * Any negative value counts as unset, and toString then writes the current time in milliseconds,
   * so each call can print a different timestamp.
   */
  private long time = -1;
  private final String name;
  private final List<Tuple<String, String>> tags = new ArrayList<>();
  private final List<Tuple<String, String>> values = new ArrayList<>();
  private static final String SEPARATOR = ",";
  private static final String EQ = "=";

  public MetricRecord(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    final StringBuilder line = new StringBuilder();

    // measurement
    line.append(name);
    // tags are optional
    if(!tags.isEmpty()) {
      // For name "cpu", tag (host,a), value (load,1) and time 5, the line is "cpu,host=a load=1 5"
      // if Strings.normalize leaves those strings unchanged.
      line.append(SEPARATOR);
      dumpList(line, tags);
    }

    // With no values, the timestamp follows the name or tags after a single space.
    if(!values.isEmpty()) {
      line.append(" ");
      dumpList(line, values);
    }

    line.append(" ").append(time >= 0 ? time : System.currentTimeMillis());
    return line.toString();
  }

  private void dumpList(final StringBuilder line, final List<Tuple<String, String>> list) {
    for(int i = 0; i < list.size(); i++) {
      final Tuple<String, String> tuple = list.get(i);

      line
        .append(Strings.normalize(tuple.first()))
        .append(EQ)
        .append(Strings.normalize(tuple.second()));

      // The separator goes only between entries, never after the last one.
      if(i < list.size() - 1) {
        line.append(SEPARATOR);
      }
    }
  }

  public static MetricRecord create(final String name, final List<Tuple<String, String>> tags, final List<Tuple<String, String>> values) {
    final MetricRecord metricRecord = new MetricRecord(name);
    // Entries are copied into the record's own lists, so later changes to the caller's lists do
    // not reach it, though the tuples themselves are shared.
    metricRecord.tags.addAll(tags);
    metricRecord.values.addAll(values);
    return metricRecord;
  }

  public static MetricRecord create(final String name, final List<Tuple<String, String>> tags, final List<Tuple<String, String>> values, final long time) {
    final MetricRecord metricRecord = create(name, tags, values);
    metricRecord.time = time;
    return metricRecord;
  }

  public static MetricRecord convert(final String metricType, final Event<Fact> event) {
    final Fact fact = event.getValue();

    final List<Tuple<String, String>> tags = new ArrayList<>();
    // Tag order follows the iteration order of the fact's dimension map.
    for(Map.Entry<String, String> entry : fact.getDimensionMap().entrySet()) {
      final String dimension = entry.getKey();
      final String dimensionValue = entry.getValue();

      final Tuple<String, String> tag = Tuple.tuple(dimension, dimensionValue);
      tags.add(tag);
    }

    final List<Tuple<String, String>> values = new ArrayList<>();
    for(final String metric : fact.getLongMetrics()) {

      // A null metric is still written, as 0 here and 0.0 for doubles below, so every metric name
      // yields a field.
      final Tuple<String, String> value = Tuple.tuple(metric, Long.toString(ObjectUtils.defaultIfNull(fact.getLongMetric(metric), 0L)));
      values.add(value);
    }

    for(final String metric : fact.getDoubleMetrics()) {
      final Tuple<String, String> value = Tuple.tuple(metric, Double.toString(ObjectUtils.defaultIfNull(fact.getDoubleMetric(metric), 0d)));
      values.add(value);
    }

    return create(metricType, tags, values, event.getTime());
  }

  public String getName() {
    return name;
  }

  /**
   * Changes made through this list appear in later toString output.
   */
  public List<Tuple<String, String>> getTags() {
    return tags;
  }

  public List<Tuple<String, String>> getValues() {
    return values;
  }
}
