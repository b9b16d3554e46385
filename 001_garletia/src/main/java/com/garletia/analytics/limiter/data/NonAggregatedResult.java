/*
 * Wraps the raw events one strategy kept for a group as an EventLimiterResult that never reports
 * itself aggregated. The retaining values are read from the first event, using the dimensions in
 * the processor config. Whether the result counts as limited depends only on the strategy state
 * passed in.
 */
package com.garletia.analytics.limiter.data;

import com.garletia.analytics.limiter.EventAggregate;
import com.garletia.analytics.limiter.EventLimiterResult;
import com.garletia.analytics.limiter.EventProcessorConfig;
import com.garletia.analytics.limiter.UserEvent;
import com.garletia.analytics.limiter.strategy.StrategyState;

import java.util.List;

/**
 * The raw events a strategy kept for one group of retaining values. Limited once the strategy left
 * the collecting state.
 */
public class NonAggregatedResult implements EventLimiterResult {

  private final UserEvent[] events;
  private final EventProcessorConfig config;
  private final StrategyState state;

  public NonAggregatedResult(List<UserEvent> events, EventProcessorConfig config, StrategyState state) {
    // The events are copied into an array, so later changes to the list do not affect this result.
    this.events = events.toArray(new UserEvent[events.size()]);
    this.config = config;
    this.state = state;
  }

  @Override
  public boolean isLimited() {
    // Any state other than COLLECTING_SAMPLES, including null, counts as limited.
    return state != StrategyState.COLLECTING_SAMPLES;
  }

  @Override
  public boolean isAggregated() {
    return false;
  }

  @Override
  public UserEvent[] getEventsNotAggregated() {
    return events;
  }

  @Override
  public EventAggregate[] getEventAggregates() {
    // Null rather than an empty array; callers check isAggregated first.
    return null;
  }

  @Override
  public Object[] getRetainingValues() {
    // With no events there is no sample, so both this and getSampleEvent return null.
    return events.length == 0 ? null : events[0].getDimensionValues(config.getRetainingDims());
  }

  @Override
  public UserEvent getSampleEvent() {
    return events.length == 0 ? null : events[0];
  }
}
