/*
 * Groups incoming events by their collapsible-dimension values and reports the first N groups,
 * folding the rest into one catch-all aggregate. Calls run begin, append while collecting, learn
 * to freeze the set of groups, more append, end, then getResults. After learn, events whose value
 * vector has no group go into the shared otherEvent, while known groups keep counting. getResults
 * keeps the first maxOutput entries of the sorted list and adds the event counts of the remainder
 * to otherEvent.
 */
package com.garletia.analytics.limiter.strategy.topn;

import com.garletia.analytics.limiter.EventLimiterResult;
import com.garletia.analytics.limiter.EventProcessorConfig;
import com.garletia.analytics.limiter.StrategyType;
import com.garletia.analytics.limiter.UserEvent;
import com.garletia.analytics.limiter.data.AggregatedResult;
import com.garletia.analytics.limiter.data.UserEventAggregate;
import com.garletia.analytics.limiter.data.ValueVector;
import com.garletia.analytics.limiter.strategy.AbstractAggregationStrategy;
import com.garletia.analytics.limiter.strategy.EventLimiterStrategy;
import com.garletia.analytics.limiter.strategy.StrategyState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Top N strategy will pick the Top N aggregated events and will aggregate all the other events into
 * an "otherEvent" event.
 */
public class TopNStrategy extends AbstractAggregationStrategy implements EventLimiterStrategy {

  /**
   * Create a new empty strategy with config given
   */
  public TopNStrategy(EventProcessorConfig config) {
    super(config);
  }

  @Override
  public StrategyType getType() {
    return StrategyType.TOP_N_ONLY;
  }

  @Override
  public void begin() {
    super.begin();
  }

  @Override
  public void append(UserEvent event) {
    // Only end() blocks further input; after learn() appends are still accepted.
    if (currentState == StrategyState.FINISHED_COLLECTING) {
      throw new IllegalStateException("Cannot add more events. Strategy is in end() state.");
    }
    // Events with equal collapsible values map to the same key, so they accumulate into one
    // aggregate.
    ValueVector v = getCollapsibleValues(event);
    UserEventAggregate e = eventAggregateByValue.get(v);

    if (e == null) {
      // New groups are created only while collecting samples; in a state other than the two
      // checked here, an unseen value is not recorded.
      if (currentState == StrategyState.COLLECTING_SAMPLES) {
        e =
            new UserEventAggregate(
                event,
                v,
                config.getCollapsibleDims(),
                config.getLongMetricDims(),
                config.getDoubleMetricDims());
        e.addEvent(event);
        eventAggregateByValue.put(v, e);
      } else if (currentState == StrategyState.APPLYING_LIMIT) {
        if (otherEvent == null) {
          otherEvent =
              new UserEventAggregate(
                  event,
                  getOtherValueVector(),
                  config.getCollapsibleDims(),
                  config.getLongMetricDims(),
                  config.getDoubleMetricDims());
          otherEvent.addEvent(event);
        } else {
          otherEvent.addEvent(event);
        }
      }
    } else {
      e.addEvent(event);
    }
  }

  @Override
  public void learn() {
    currentState = StrategyState.APPLYING_LIMIT;
  }

  @Override
  public void end() {
    currentState = StrategyState.FINISHED_COLLECTING;
  }

  @Override
  public EventLimiterResult getResults() {
    int topN = config.getMaxOutput();

    // numSamples is the number of distinct groups, counted before the limit is applied.
    numSamples = eventAggregateByValue.size();

    List<Map.Entry<ValueVector, UserEventAggregate>> topNList = getSortedEventList();
    List<UserEventAggregate> result = new ArrayList<UserEventAggregate>();
    // The first sorted group's sample event is the template for an otherEvent created below; it is
    // null when there are no groups.
    UserEvent sample = topNList.isEmpty() ? null : topNList.get(0).getValue().getSampleEvent();

    // Get Top N Events
    for (int i = 0; i < topN; i++) {
      // With fewer groups than maxOutput, all of them are returned, plus otherEvent only if append
      // created it: maxOutput 5 with 3 groups gives 3 or 4 aggregates.
      if (topNList.size() <= i) {
        if (otherEvent != null) {
          result.add(otherEvent);
        }
        return new AggregatedResult(otherEvent != null, result, retainingDimensions);
      }
      result.add(topNList.get(i).getValue());
      numEvents += topNList.get(i).getValue().getEventCount();
    }

    // Aggregate all other events into otherEvent
    topNList = topNList.subList(config.getMaxOutput(), topNList.size());
    // With maxOutput 3 and 5 groups, groups 1 to 3 are kept and the counts of 4 and 5 go into
    // otherEvent. With exactly 3 groups the sublist is empty, yet otherEvent is still returned and
    // the result is flagged true.
    if (otherEvent == null) {
      otherEvent =
          new UserEventAggregate(
              sample, getOtherValueVector(), collapsibleDimensions, config.getLongMetricDims(), config.getDoubleMetricDims());
    }
    for (Map.Entry<ValueVector, UserEventAggregate> e : topNList) {
      // Only each leftover group's event count is passed in, not its metric values.
      numEvents += otherEvent.addEventCount(e.getValue().getEventCount());
    }
    result.add(otherEvent);
    return new AggregatedResult(true, result, retainingDimensions);
  }

  @Override
  public String getLearningInfo() {
    return null;
  }

  @Override
  public String getSamplingInfo() {
    return null;
  }

  @Override
  public String getOtherInfo() {
    return null;
  }
}
