/*
 * Aggregates facts into a bounded set of summary facts. The inherited start runs after the
 * collector field is replaced with a synchronized wrapper around an EventAggregator. Each added
 * event's fact is appended to an adaptive top-N processor built from the FactMeta dimensions and
 * metrics. Each collect call turns the processor's current limiter results into new facts carrying
 * dimension values, an event count and min, max, sum and sum-of-squares metrics. The setters only
 * take effect if called before start, because start is where their fields are read.
 */
package com.garletia.analytics.collector.pipeline;

import com.garletia.analytics.limiter.DefaultEventProcessorBuilder;
import com.garletia.analytics.limiter.EventAggregate;
import com.garletia.analytics.limiter.EventLimiterResult;
import com.garletia.analytics.limiter.EventProcessor;
import com.garletia.analytics.limiter.MetricAggregate;
import com.garletia.analytics.limiter.NamePath;
import com.garletia.analytics.limiter.StrategyType;
import com.garletia.analytics.limiter.data.StringNamePath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class ScheduledLimiterAndAggregator extends ScheduledReducer<Fact, Fact> {

  private static final String METRIC_SUFFIX_MIN = ".min";
  private static final String METRIC_SUFFIX_MAX = ".max";
  private static final String METRIC_SUFFIX_SUM = ".sum";
  private static final String METRIC_SUFFIX_SOS = ".sos";
  private static final String METRIC_SUFFIX_COUNT = ".count";
  private static final String DEFAULT_OTHER = "other";
  private final int maxOutput;
  private final FactMeta factMeta;
  private String otherValue = DEFAULT_OTHER;
  /**
   * A value of -1 means unset; the aggregator then uses twice maxOutput, so maxOutput 100 gives a
   * container size of 200.
   */
  private int containerSize = -1;
  /**
   * While this stays negative, no sampling size is passed to the builder and its own default
   * applies.
   */
  private int samplingSize = -1;

  public ScheduledLimiterAndAggregator(ScheduledExecutorService executor, long delay, long period, FactMeta factMeta, int maxOutput) {
    super(executor, delay, period);
    this.factMeta = factMeta;
    this.maxOutput = maxOutput;
  }

  public ScheduledLimiterAndAggregator(ScheduledExecutorService executor, long period, FactMeta factMeta, int maxOutput) {
    this(executor, 0L, period, factMeta, maxOutput);
  }

  public ScheduledLimiterAndAggregator setContainerSize(int containerSize) {
    this.containerSize = containerSize;
    return this;
  }

  public ScheduledLimiterAndAggregator setSamplingSize(int samplingSize) {
    this.samplingSize = samplingSize;
    return this;
  }

  public ScheduledLimiterAndAggregator setOtherValue(String otherValue) {
    this.otherValue = otherValue;
    return this;
  }

  @Override
  public void start() {
    // The collector is built here rather than in the constructor so that values from the chained
    // setters are included. Each call replaces any collector assigned earlier.
    collector = new SynchronizedEventCollector<>(new EventAggregator(maxOutput, containerSize, samplingSize, otherValue, factMeta));
    super.start();
  }

  /**
   * Keeps the collection's iteration order; an empty collection yields an empty array.
   */
  private static NamePath[] toNamePathArray(Collection<String> names) {
    NamePath[] result = new NamePath[names.size()];
    int i = 0;
    for (String name : names) {
      result[i] = new StringNamePath(name);
      i++;
    }
    return result;
  }

  /**
   * The suffix helpers are public so readers of the output can build the same metric names, e.g.
   * "latency" becomes "latency.count".
   */
  public static String toCountMetric(String baseMetric) {
    return baseMetric + METRIC_SUFFIX_COUNT;
  }

  public static String toMinMetric(String baseMetric) {
    return baseMetric + METRIC_SUFFIX_MIN;
  }

  public static String toMaxMetric(String baseMetric) {
    return baseMetric + METRIC_SUFFIX_MAX;
  }

  public static String toSumMetric(String baseMetric) {
    return baseMetric + METRIC_SUFFIX_SUM;
  }

  public static String toSosMetric(String baseMetric) {
    return baseMetric + METRIC_SUFFIX_SOS;
  }

  private static class EventAggregator implements EventCollector<Fact, Fact> {

    private final NamePath[] retainingDimensions;
    private final String otherValue;
    private final EventProcessor dataLimiterProcessor;

    /**
     * Builds the processor once; dimension and metric lists from FactMeta are fixed for the
     * aggregator's lifetime.
     */
    EventAggregator(int maxOutput, int containerSize, int samplingSize, String otherValue, FactMeta factMeta) {
      this.retainingDimensions = toNamePathArray(factMeta.getRetainingDimensions());
      this.otherValue = otherValue;

      DefaultEventProcessorBuilder builder = new DefaultEventProcessorBuilder()
          .setStrategy(StrategyType.ADAPTIVE_TOP_N)
          .setMaxOutput(maxOutput);

      // Zero counts as an explicit size; only a negative value falls back to the doubled
      // maxOutput.
      if (containerSize >= 0) {
        builder.setContainerSize(containerSize);
      } else {
        builder.setContainerSize(maxOutput * 2);
      }
      if (samplingSize >= 0) {
        builder.setSamplingSize(samplingSize);
      }
      // Retaining dimensions are also kept in a field because collect reads their values back from
      // each aggregate's sample event.
      for (NamePath np : retainingDimensions) {
        builder.addRetainingDimension(np);
      }
      for (NamePath np : toNamePathArray(factMeta.getCollapsibleDimensions())) {
        builder.addCollapsibleDimension(np);
      }
      for (NamePath np : toNamePathArray(factMeta.getLongMetrics())) {
        builder.addLongMetric(np);
      }
      for (NamePath np : toNamePathArray(factMeta.getDoubleMetrics())) {
        builder.addDoubleMetric(np);
      }

      dataLimiterProcessor = builder.build();
    }

    @Override
    public void add(Event<Fact> event) {
      // Only the fact is passed on; the event's own time is not used, and each fact is appended as
      // a one-element collection.
      dataLimiterProcessor.append(Collections.singleton(event.getValue()));
    }

    @Override
    public Collection<Event<Fact>> collect() {
      List<Event<Fact>> result = new ArrayList<>();
      // Every fact produced by one collect call carries this same timestamp.
      long time = System.currentTimeMillis();
      List<EventLimiterResult> list = dataLimiterProcessor.retrieveProcessorResult().getLimiterResults();
      for (EventLimiterResult elr : list) {
        EventAggregate[] aggregates = elr.getEventAggregates();
        if (aggregates != null) {
          for (EventAggregate aggregate : aggregates) {
            // The aggregated and limited flags come from the limiter result and are shared by all
            // of its aggregates.
            Fact fact = new Fact(elr.isAggregated(), elr.isLimited());
            // Aggregates with no events produce no output fact.
            if (aggregate.getEventCount() > 0) {
              collectRetainingDimensions(aggregate, fact);
              collectCollapsibleDimensions(aggregate, fact);
              collectMetricAggregates(aggregate, fact);
              result.add(new Event<>(time, fact));
            }
          }
        }
      }
      return result;
    }

    private void collectRetainingDimensions(EventAggregate aggregate, Fact fact) {
      for (NamePath np : retainingDimensions) {
        // Values are taken from one representative event, and a null value leaves that dimension
        // unset on the fact.
        Object value = aggregate.getSampleEvent().getDimensionValue(np);
        if (value != null) {
          fact.setDimension(np.toString(), value.toString());
        }
      }
    }

    private void collectCollapsibleDimensions(EventAggregate aggregate, Fact fact) {
      NamePath[] collapsibleDimensions = aggregate.getCollapsibleDimensions();
      Object[] collapsibleValues = aggregate.getCollapsibleValues();
      if (collapsibleDimensions != null) {
        for (int i = 0; i < collapsibleDimensions.length; i++) {
          // Null values are skipped; the OTHER marker is matched by identity and written as
          // otherValue, "other" by default.
          if (collapsibleValues[i] != null) {
            String val = collapsibleValues[i] == EventAggregate.OTHER ? otherValue : collapsibleValues[i].toString();
            fact.setDimension(collapsibleDimensions[i].toString(), val);
          }
        }
      }
    }

    private void collectMetricAggregates(EventAggregate aggregate, Fact fact) {
      MetricAggregate[] metricAggregates = aggregate.getMetricAggregates();
      if (metricAggregates != null) {
        for (MetricAggregate ma : metricAggregates) {
          String metricBase = ma.getMetricName().toString();
          String countMetricName = toCountMetric(metricBase);
          // The same event count is written once per metric, so "a.count" and "b.count" hold equal
          // values.
          fact.setLongMetric(countMetricName, (long) aggregate.getEventCount());
          String sumMetricName = toSumMetric(metricBase);
          String sumOfSquaresMetricName = toSosMetric(metricBase);
          String minMetricName = toMinMetric(metricBase);
          String maxMetricName = toMaxMetric(metricBase);
          // The metric's type decides whether its four statistics are stored as double or long
          // metrics, indexed by the MetricAggregate constants.
          if (ma.isDoubleMetric()) {
            double[] values = ma.getAsDouble();
            fact.setDoubleMetric(minMetricName, values[MetricAggregate.MIN]);
            fact.setDoubleMetric(maxMetricName, values[MetricAggregate.MAX]);
            fact.setDoubleMetric(sumMetricName, values[MetricAggregate.SUM]);
            fact.setDoubleMetric(sumOfSquaresMetricName, values[MetricAggregate.SUM_SQUARED]);
          } else {
            long[] values = ma.getAsLong();
            fact.setLongMetric(minMetricName, values[MetricAggregate.MIN]);
            fact.setLongMetric(maxMetricName, values[MetricAggregate.MAX]);
            fact.setLongMetric(sumMetricName, values[MetricAggregate.SUM]);
            fact.setLongMetric(sumOfSquaresMetricName, values[MetricAggregate.SUM_SQUARED]);
          }
        }
      } else {
        // With no metric aggregates, the count is still emitted under the bare name "count" so the
        // fact records how many events it covers.
        fact.setLongMetric("count", (long) aggregate.getEventCount());
      }
    }

  }

}
