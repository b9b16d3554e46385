package com.garletia.example;

import com.garletia.analytics.limiter.DefaultEventProcessorBuilder;
import com.garletia.analytics.limiter.EventAggregate;
import com.garletia.analytics.limiter.EventLimiterResult;
import com.garletia.analytics.limiter.EventProcessor;
import com.garletia.analytics.limiter.MetricAggregate;
import com.garletia.analytics.limiter.NamePath;
import com.garletia.analytics.limiter.StrategyType;
import com.garletia.analytics.limiter.UserEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Event limiter (job L1): a top-N processor keeps the two most frequent paths per API and folds the rest into OTHER,
 * window after window.
 */
public class LimiterExample {

  /** An event with string dimensions and one long metric, as the collector's facts are. */
  static class Hit implements UserEvent {
    final Map<String, Object> dims = new HashMap<>();
    final long bytes;

    Hit(String api, String path, long bytes) {
      dims.put("api", api);
      dims.put("path", path);
      this.bytes = bytes;
    }

    @Override
    public Object getDimensionValue(NamePath name) {
      return dims.get(name.toString());
    }

    @Override
    public Object[] getDimensionValues(NamePath[] paths) {
      Object[] values = new Object[paths.length];
      for (int i = 0; i < paths.length; i++) {
        values[i] = getDimensionValue(paths[i]);
      }
      return values;
    }

    @Override
    public long[] getLongMetrics(NamePath[] paths) {
      long[] values = new long[paths.length];
      Arrays.fill(values, bytes);
      return values;
    }

    @Override
    public double[] getDoubleMetrics(NamePath[] paths) {
      return new double[paths.length];
    }
  }

  public static void main(String[] args) {
    EventProcessor processor = new DefaultEventProcessorBuilder()
        .setStrategy(StrategyType.TOP_N_ONLY)
        .setMaxOutput(2)
        .setContainerSize(10)
        .addRetainingDimension("api")
        .addCollapsibleDimension("path")
        .addLongMetric("bytes")
        .build();

    String[][] windows = {
        {"/orders", "/orders", "/orders", "/users", "/users", "/health", "/metrics"},
        {"/users", "/users", "/login", "/cart", "/cart"}};
    for (int w = 0; w < windows.length; w++) {
      List<Hit> hits = new ArrayList<>();
      for (String path : windows[w]) {
        hits.add(new Hit("shop", path, 100));
      }
      hits.add(new Hit("billing", "/invoices", 250));
      processor.append(hits);

      System.out.println("window " + (w + 1) + ":");
      for (EventLimiterResult result : processor.retrieveProcessorResult().getLimiterResults()) {
        System.out.println("  api=" + result.getRetainingValues()[0] + " aggregated=" + result.isAggregated()
            + " limited=" + result.isLimited());
        for (EventAggregate aggregate : result.getEventAggregates()) {
          MetricAggregate bytes = aggregate.getMetricAggregates()[0];
          System.out.println("    path=" + aggregate.getCollapsibleValues()[0] + " count=" + aggregate.getEventCount()
              + " bytes.sum=" + bytes.getAsLong()[MetricAggregate.SUM]);
        }
      }
    }
  }
}
