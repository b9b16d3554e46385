/*
 * Drives the event limiter as the collector uses it: a builder picks a strategy, output size,
 * container size, retaining and collapsible dimensions and long metrics. The facts are then
 * appended in one batch and read back with retrieveProcessorResult. The result holds one limiter
 * result per retaining value, in order of first appearance. A result either aggregates events by
 * collapsible value, keeping the top values and folding the rest into OTHER with merged metric
 * statistics, or returns raw events (random sampling and none). Each retrieval closes a window, so
 * the next window's counts start from zero.
 */
package com.garletia.analytics.limiter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.analytics.collector.pipeline.Fact;
import com.garletia.analytics.limiter.data.StringNamePath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Build a processor, append events, retrieve results per retaining group, window after window. */
class EventLimiterTest {

  /** A fact, as the collector feeds the limiter, with dimensions "api", "path" and the long metric "bytes". */
  private static Fact hit(String api, String path, long bytes) {
    // Each fact carries both dimensions and the long metric the builder declares; the names must
    // match those registered in builder().
    Fact hit = new Fact();
    hit.setDimension("api", api);
    hit.setDimension("path", path);
    hit.setLongMetric("bytes", bytes);
    return hit;
  }

  /** "api" events: path /a 10 times, /b 6 times, /c /d /e /f once; bytes = 1, 2, 3, ... */
  private static List<Fact> hits(String api) {
    List<Fact> hits = new ArrayList<>();
    // Index i gives bytes i + 1, so /a carries 1..10, /b carries 11..16 and /c, /d, /e, /f carry
    // 17, 18, 19 and 20.
    String[] paths = {"/a", "/a", "/a", "/a", "/a", "/a", "/a", "/a", "/a", "/a",
        "/b", "/b", "/b", "/b", "/b", "/b", "/c", "/d", "/e", "/f"};
    for (int i = 0; i < paths.length; i++) {
      hits.add(hit(api, paths[i], i + 1));
    }
    return hits;
  }

  /**
   * An output size of 2 keeps at most two path values per api, with the rest folded into OTHER;
   * configuredFromProperties builds the same setup from properties.
   */
  private static DefaultEventProcessorBuilder builder(StrategyType strategy) {
    return new DefaultEventProcessorBuilder().setStrategy(strategy).setMaxOutput(2).setContainerSize(10)
        .addRetainingDimension("api").addCollapsibleDimension("path").addLongMetric("bytes");
  }

  /** path (the last collapsible dimension) -> count of the aggregates of one result */
  private static Map<Object, Integer> counts(EventLimiterResult result) {
    // Keyed by the last collapsible value, which is the path here; a repeated path would overwrite
    // the earlier count.
    Map<Object, Integer> counts = new HashMap<>();
    for (EventAggregate aggregate : result.getEventAggregates()) {
      counts.put(path(aggregate), aggregate.getEventCount());
    }
    return counts;
  }

  private static Object path(EventAggregate aggregate) {
    return aggregate.getCollapsibleValues()[aggregate.getCollapsibleValues().length - 1];
  }

  /**
   * Returns null when no aggregate carries that path, so a caller gets a NullPointerException if
   * an expected aggregate is missing.
   */
  private static EventAggregate find(EventLimiterResult result, Object path) {
    for (EventAggregate aggregate : result.getEventAggregates()) {
      if (path.equals(path(aggregate))) {
        return aggregate;
      }
    }
    return null;
  }

  @Test
  void topNKeepsTopGroupsPerRetainingValueAndFoldsTheRestIntoOther() {
    EventProcessor processor = builder(StrategyType.TOP_N_ONLY).build();
    List<Fact> events = hits("shop");
    events.add(hit("billing", "/x", 7));
    processor.append(events);

    EventProcessorResult result = processor.retrieveProcessorResult();
    // 20 shop facts plus 1 billing fact.
    assertEquals(21, result.getInputEventCount());
    assertEquals(2, result.getLimiterResults().size());
    // Results come in order of first appearance of the retaining value: shop, then billing.
    EventLimiterResult shop = result.getLimiterResults().get(0);
    assertArrayEquals(new Object[] {"shop"}, shop.getRetainingValues());
    assertTrue(shop.isAggregated());
    assertTrue(shop.isLimited());
    // Two kept paths plus OTHER: /a with 10, /b with 6 and OTHER with the four single-hit paths,
    // 10 + 6 + 4 = 20.
    assertEquals(3, shop.getEventAggregates().length);
    assertEquals(10, (int) counts(shop).get("/a"));
    assertEquals(6, (int) counts(shop).get("/b"));
    assertEquals(4, (int) counts(shop).get(EventAggregate.OTHER));

    MetricAggregate bytes = find(shop, "/a").getMetricAggregates()[0];
    assertEquals("bytes", bytes.getMetricName().toString());
    // False because bytes was registered with addLongMetric; getAsLong then gives sum, sum of
    // squares, min and max.
    assertFalse(bytes.isDoubleMetric());
    assertArrayEquals(new long[] {55, 385, 1, 10}, bytes.getAsLong()); // sum, sum of squares, min, max of 1..10

    EventLimiterResult billing = result.getLimiterResults().get(1);
    // billing has only one path, under the output size of 2, so nothing is folded.
    assertFalse(billing.isLimited());
    assertEquals(1, billing.getEventAggregates().length);
    assertEquals(1, billing.getEventAggregates()[0].getEventCount());
  }

  @Test
  void adaptiveKeepsFrequentValuesAndMergesTheRareOnesIntoOther() {
    // Same data as top-N; the adaptive strategy here also ends with /a and /b kept and four events
    // in OTHER.
    EventProcessor processor = builder(StrategyType.ADAPTIVE_TOP_N).setSamplingSize(2).build();
    processor.append(hits("shop"));

    EventLimiterResult shop = processor.retrieveProcessorResult().getLimiterResults().get(0);
    assertTrue(shop.isAggregated());
    assertTrue(shop.isLimited());
    assertEquals(3, shop.getEventAggregates().length);
    assertEquals(10, (int) counts(shop).get("/a"));
    assertEquals(6, (int) counts(shop).get("/b"));
    EventAggregate other = find(shop, EventAggregate.OTHER);
    // OTHER counts the four single-hit paths, and its metric is merged from their bytes: 17 + 18 +
    // 19 + 20 = 74.
    assertEquals(4, other.getEventCount());
    // /c /d /e /f carried bytes 17..20: merged with their metrics
    assertArrayEquals(new long[] {74, 17 * 17 + 18 * 18 + 19 * 19 + 20 * 20, 17, 20},
        other.getMetricAggregates()[0].getAsLong());
  }

  /** Single bounds 0.1 and 0.5: /a (60%) is kept at once; when /c takes the top past 80%, /b (20%) is kept, /c (10%) not. */
  @Test
  void adaptiveJudgesEachPendingValueByItsOwnShare() {
    DefaultEventProcessorBuilder builder = builder(StrategyType.ADAPTIVE_TOP_N).setMaxOutput(1);
    builder.getAdaptiveConfigBuilder().setSingleEventLowerBound(0.1).setSingleEventUpperBound(0.5);
    EventProcessor processor = builder.build();
    List<Fact> events = new ArrayList<>();
    // 20 events: /a 12 (60%), /b 4 (20%), /c 2 (10%), /d 1 and /e 1 (5% each).
    for (String path : "/a /a /a /a /a /a /a /a /a /a /a /a /b /b /b /b /c /c /d /e".split(" ")) {
      events.add(hit("shop", path, 1));
    }
    processor.append(events);

    Map<Object, Integer> counts = counts(processor.retrieveProcessorResult().getLimiterResults().get(0));
    assertEquals(12, (int) counts.get("/a"));
    assertEquals(4, (int) counts.get("/b"));
    // Although the output size is 1, /b is kept by its share; OTHER holds /c twice plus /d and /e.
    assertEquals(4, (int) counts.get(EventAggregate.OTHER));
  }

  @Test
  void randomSamplingAndNoneReturnRawEvents() {
    // A container size of 5 keeps 5 of the 20 facts, returned as the original Fact objects and not
    // aggregated.
    EventProcessor sampling = builder(StrategyType.RANDOM_SAMPLING).setContainerSize(5).build();
    List<Fact> events = hits("shop");
    sampling.append(events);
    EventLimiterResult sampled = sampling.retrieveProcessorResult().getLimiterResults().get(0);
    assertFalse(sampled.isAggregated());
    assertTrue(sampled.isLimited());
    assertNull(sampled.getEventAggregates());
    assertEquals(5, sampled.getEventsNotAggregated().length);
    assertTrue(events.containsAll(Arrays.asList(sampled.getEventsNotAggregated())));

    // NONE returns all 20 facts in input order, with the first as the sample event and no
    // limiting.
    EventProcessor none = builder(StrategyType.NONE).build();
    none.append(events);
    EventProcessorResult all = none.retrieveProcessorResult();
    EventLimiterResult kept = all.getLimiterResults().get(0);
    assertFalse(kept.isAggregated());
    assertFalse(kept.isLimited());
    assertArrayEquals(events.toArray(), kept.getEventsNotAggregated());
    assertSame(events.get(0), kept.getSampleEvent());
    assertEquals(20, all.getOutputEventCount());
    // The output count is reported both on the result and on the processor itself.
    assertEquals(20, none.getOutputEventCount());
  }

  @Test
  void secondWindowStartsFresh() {
    EventProcessor topN = builder(StrategyType.TOP_N_ONLY).build();
    topN.append(hits("shop"));
    topN.retrieveProcessorResult();
    // Second window: /a 2, /b 1 and /c 1, so with an output size of 2 only /c goes to OTHER.
    topN.append(Arrays.asList(hit("shop", "/a", 1), hit("shop", "/a", 1), hit("shop", "/b", 1),
        hit("shop", "/c", 1)));
    Map<Object, Integer> second = counts(topN.retrieveProcessorResult().getLimiterResults().get(0));
    assertEquals(2, (int) second.get("/a"));
    assertEquals(1, (int) second.get(EventAggregate.OTHER)); // not 4 + 1 carried from the first window

    EventProcessor sampling = builder(StrategyType.RANDOM_SAMPLING).setContainerSize(5).build();
    sampling.append(hits("shop"));
    sampling.retrieveProcessorResult();
    Fact next = hit("shop", "/z", 1);
    // After retrieval the sampler holds nothing from the first window, so the single new fact is
    // the whole sample.
    sampling.append(Arrays.asList(next));
    assertArrayEquals(new Object[] {next},
        sampling.retrieveProcessorResult().getLimiterResults().get(0).getEventsNotAggregated());
  }

  @Test
  void configuredFromProperties() {
    // The same setup as builder(ADAPTIVE_TOP_N) in property form, with a second collapsible
    // dimension, "host", and a per-dimension adaptive limit of 2 on path.
    EventProcessor processor = new DefaultEventProcessorBuilder().setProperties(
        "limiter.strategy.name=adaptive-top-n\n"
            + "limiter.output.size=2\n"
            + "limiter.strategy.container-size=10\n"
            + "limiter.input.retaining-dimensions=api\n"
            + "limiter.input.collapsible-dimensions=path, host\n"
            + "limiter.input.long-metric-dimensions=bytes\n"
            + "limiter.strategy.adaptive.0.dimension=path\n"
            + "limiter.strategy.adaptive.0.maximum-n-per-dimension=2\n").build();
    processor.append(hits("shop"));

    EventLimiterResult shop = processor.retrieveProcessorResult().getLimiterResults().get(0);
    // Output size 2: /a, /b and OTHER.
    assertEquals(3, shop.getEventAggregates().length);
    assertEquals(6, (int) counts(shop).get("/b"));
    assertEquals(4, (int) counts(shop).get(EventAggregate.OTHER));

    EventProcessorConfigImpl config = (EventProcessorConfigImpl) processor.getConfiguration();
    // The adaptive settings with index 0 are stored per dimension, under the dimension's path.
    assertEquals(2, config.getPerDimAdaptiveConfig().get(new StringNamePath("path")).getPerDimMaximumN());
    // Written back without the space and in the order host, path.
    assertEquals("host,path", config.toProperties().getProperty("limiter.input.collapsible-dimensions"));
    assertEquals("path", config.toProperties().getProperty("limiter.strategy.adaptive.0.dimension"));
    // A config with no strategy set still reports an output size of 100.
    assertEquals("100", new EventProcessorConfigImpl().toProperties().getProperty("limiter.output.size")); // no strategy yet

    // An unknown strategy name is rejected while the properties are parsed, before build().
    assertThrows(IllegalArgumentException.class,
        () -> new DefaultEventProcessorBuilder().setProperties("limiter.strategy.name=top-3\n"));
  }
}
