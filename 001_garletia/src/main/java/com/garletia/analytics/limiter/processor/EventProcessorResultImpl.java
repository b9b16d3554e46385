/*
 * Wraps one processing round: the input count and the per-limiter results, from which it derives
 * the limited and aggregated flags and the output count.
 */
package com.garletia.analytics.limiter.processor;

import com.garletia.analytics.limiter.EventLimiterResult;
import com.garletia.analytics.limiter.EventProcessorResult;

import java.util.List;

public class EventProcessorResultImpl implements EventProcessorResult {

  private int totalCount;
  private int resultCount;
  List<EventLimiterResult> limiterResults;

  public EventProcessorResultImpl(int totalCount, List<EventLimiterResult> results) {
    this.limiterResults = results;
    this.totalCount = totalCount;
    resultCount = 0;
    

  }

  @Override
  public boolean isLimited() {
    // No limiter results means not limited; otherwise every limiter must report limited.
    if ((limiterResults == null) || limiterResults.isEmpty()) {
      return false;
    }
    for (EventLimiterResult limiter : limiterResults) {
      if (!limiter.isLimited()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean isAggregated() {
    if ((limiterResults == null) || (limiterResults.size() <= 0)) {
      return false;
    }
    // Only the first limiter's flag is consulted.
    return limiterResults.get(0).isAggregated();
  }

  @Override
  public List<EventLimiterResult> getLimiterResults() {
    return limiterResults;
  }

  @Override
  public int getInputEventCount() {
    return totalCount;
  }

  @Override
  public int getOutputEventCount() {
    // Recomputed on every call: aggregates when present, else raw events; e.g. 3 aggregates plus 5
    // non-aggregated events gives 8.
    resultCount = 0;
    for(EventLimiterResult limiter: limiterResults) {
      resultCount += (limiter.getEventAggregates() != null) ? limiter.getEventAggregates().length : limiter.getEventsNotAggregated().length;
    }
    return resultCount;
  }
  
  

}
