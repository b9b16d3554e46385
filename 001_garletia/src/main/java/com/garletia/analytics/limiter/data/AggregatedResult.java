/*
 * Wraps the aggregates one strategy built for a group as an EventLimiterResult that always reports
 * itself aggregated. Retaining values and the sample event are both taken from the first
 * aggregate's sample event. Raw events are not kept, so getEventsNotAggregated yields null.
 */
package com.garletia.analytics.limiter.data;

import com.garletia.analytics.limiter.EventAggregate;
import com.garletia.analytics.limiter.EventLimiterResult;
import com.garletia.analytics.limiter.NamePath;
import com.garletia.analytics.limiter.UserEvent;

import java.util.List;

/**
 * The aggregates a strategy made for one group of retaining values.
 */
public class AggregatedResult implements EventLimiterResult {

  private final boolean limited;
  private final EventAggregate[] aggregates;
  private final NamePath[] retainingDims;

  public AggregatedResult(boolean limited, List<UserEventAggregate> aggregates, NamePath[] retainingDims) {
    this.limited = limited;
    // The list is copied into an array, so later changes to the caller's list do not reach this
    // result.
    this.aggregates = aggregates.toArray(new EventAggregate[aggregates.size()]);
    this.retainingDims = retainingDims;
  }

  @Override
  public boolean isLimited() {
    return limited;
  }

  @Override
  public boolean isAggregated() {
    return true;
  }

  @Override
  public UserEvent[] getEventsNotAggregated() {
    // Callers must test isAggregated, because this returns null rather than an empty array.
    return null;
  }

  @Override
  public EventAggregate[] getEventAggregates() {
    return aggregates;
  }

  @Override
  public Object[] getRetainingValues() {
    UserEvent sample = getSampleEvent();
    // Gives null when there are no aggregates or no retaining dimensions. Otherwise it reads those
    // dimensions from the first aggregate's sample.
    return sample == null || retainingDims == null ? null : sample.getDimensionValues(retainingDims);
  }

  @Override
  public UserEvent getSampleEvent() {
    return aggregates.length == 0 ? null : aggregates[0].getSampleEvent();
  }
}
