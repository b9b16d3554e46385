/*
 * Builds a top-N event processor and feeds it two windows of hits, printing what it returns after
 * each append. Hits are grouped per api, their path values may be folded, and the long metric
 * bytes is aggregated. Each window adds one billing hit, so billing has a single path while shop
 * has more paths than the output limit of 2.
 */
package com.garletia.example;

import com.garletia.analytics.collector.pipeline.Fact;
import com.garletia.analytics.limiter.DefaultEventProcessorBuilder;
import com.garletia.analytics.limiter.EventAggregate;
import com.garletia.analytics.limiter.EventLimiterResult;
import com.garletia.analytics.limiter.EventProcessor;
import com.garletia.analytics.limiter.MetricAggregate;
import com.garletia.analytics.limiter.StrategyType;

import java.util.ArrayList;
import java.util.List;

/**
 * Event limiter (job L1): a top-N processor keeps the two most frequent paths per API and folds the rest into OTHER,
 * window after window.
 */
public class LimiterExample {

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
    // Counts per shop path: window 1 has /orders 3, /users 2, /health 1 and /metrics 1, which is
    // four paths against maxOutput 2; window 2 has /users 2, /cart 2 and /login 1.
    for (int w = 0; w < windows.length; w++) {
      List<Fact> hits = new ArrayList<>();
      for (String path : windows[w]) {
        hits.add(hit("shop", path, 100));
      }
      hits.add(hit("billing", "/invoices", 250));
      // Each window is appended once, and its result is read right after, before the next window
      // is built.
      processor.append(hits);

      System.out.println("window " + (w + 1) + ":");
      for (EventLimiterResult result : processor.retrieveProcessorResult().getLimiterResults()) {
        System.out.println("  api=" + result.getRetainingValues()[0] + " aggregated=" + result.isAggregated()
            + " limited=" + result.isLimited());
        for (EventAggregate aggregate : result.getEventAggregates()) {
          // Index 0 is used because bytes is the only metric added; likewise index 0 of the
          // retaining and collapsible values is api and path.
          MetricAggregate bytes = aggregate.getMetricAggregates()[0];
          System.out.println("    path=" + aggregate.getCollapsibleValues()[0] + " count=" + aggregate.getEventCount()
              + " bytes.sum=" + bytes.getAsLong()[MetricAggregate.SUM]);
        }
      }
    }
  }

  /** A fact, as the collector feeds the limiter, with string dimensions and one long metric. */
  private static Fact hit(String api, String path, long bytes) {
    Fact hit = new Fact();
    hit.setDimension("api", api);
    hit.setDimension("path", path);
    hit.setLongMetric("bytes", bytes);
    return hit;
  }
}
