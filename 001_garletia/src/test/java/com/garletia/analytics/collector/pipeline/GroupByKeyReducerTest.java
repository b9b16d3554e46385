package com.garletia.analytics.collector.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The grouping rule under the inbound and outbound combiners: events wait by key until their group is complete. */
class GroupByKeyReducerTest {

  private final List<String> passedOn = new ArrayList<>();

  /** At most two waiting groups; a group is complete with three events, or at once with an event "alone". */
  private final EventPipeline<String> pipeline = EventPipeline.startWith(new GroupByKeyReducer<String, String>(2,
      events -> {
        List<String> values = events.stream().map(Event::getValue).collect(Collectors.toList());
        return values.size() == 3 || values.contains("alone")
            ? Collections.singletonList(new Event<>(String.join("+", values))) : null;
      })).endWith(event -> passedOn.add(event.getValue()));

  @Test
  void anEventWithoutKeyThatIsCompleteAtOnceIsPassedOn() {
    pipeline.submit(new Event<>("alone"));
    assertEquals(Collections.singletonList("alone"), passedOn);
  }

  @Test
  void aGroupThatGrowsInAFullCacheEvictsNoOtherGroup() {
    pipeline.submit(new Event<>("a1", "a"));
    pipeline.submit(new Event<>("b1", "b"));
    pipeline.submit(new Event<>("b2", "b"));
    pipeline.submit(new Event<>("a2", "a"));
    pipeline.submit(new Event<>("a3", "a"));
    assertEquals(Collections.singletonList("a1+a2+a3"), passedOn);
  }
}
