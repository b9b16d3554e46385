/*
 * Splits incoming user events into groups that share the same values on the configured retaining
 * dimensions, giving each group its own EventLimiter. append routes each event to its group's
 * limiter, and retrieveProcessorResult collects every limiter's result into one
 * EventProcessorResultImpl. The processor keeps running input and output counters across calls.
 */
package com.garletia.analytics.limiter.processor;

import com.garletia.analytics.limiter.EventLimiterResult;
import com.garletia.analytics.limiter.EventProcessor;
import com.garletia.analytics.limiter.EventProcessorConfig;
import com.garletia.analytics.limiter.EventProcessorResult;
import com.garletia.analytics.limiter.NamePath;
import com.garletia.analytics.limiter.UserEvent;
import com.garletia.analytics.limiter.data.ValueVector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventProcessorImpl implements EventProcessor {

  private EventProcessorConfig config;

  private int inputEventCount = 0;
  private int outputEventCount = 0;

  /**
   * One limiter per distinct value vector; the LinkedHashMap keeps results in the order each
   * vector was first seen.
   */
  private Map<ValueVector, EventLimiter> outerMap = new LinkedHashMap<ValueVector, EventLimiter>();
  
  public EventProcessorImpl(EventProcessorConfig config) {
    setConfiguration(config);
  }
  
  @Override
  public void setConfiguration(EventProcessorConfig configuration) {
    this.config = configuration;
  }

  @Override
  public EventProcessorConfig getConfiguration() {
    return config;
  }

  @Override
  public void append(Collection<? extends UserEvent> events) {
    // Counts the whole collection up front, so every event counts as input, whichever limiter it
    // reaches.
    inputEventCount += events.size();
    NamePath[] retainedDims = config.getRetainingDims();
    for (UserEvent event : events) {
      // Retaining dimensions are read from the config at append time, so changing the
      // configuration later changes how new events are grouped.
      ValueVector v = new ValueVector(event.getDimensionValues(retainedDims));
      EventLimiter limiter = outerMap.get(v);
      // The first event with an unseen vector creates its limiter from the config current at that
      // moment.
      if (limiter == null) {
        // create new limiter
        limiter = new EventLimiterImpl(config);
        outerMap.put(v, limiter);
      }
      limiter.append(event);
    }
  }
  
  @Override
  public int getInputEventCount() {
    return inputEventCount;
  }

  @Override
  public int getOutputEventCount() {
    return outputEventCount;
  }


  @Override
  public EventProcessorResult retrieveProcessorResult() {
    List<EventLimiterResult> results = new ArrayList<EventLimiterResult>();
    // Asks every limiter for its result, even limiters that received no events since the last
    // retrieval.
    for (Map.Entry<ValueVector, EventLimiter> e: outerMap.entrySet()) {
      EventLimiter limiter = e.getValue();
      results.add(limiter.retrieveLimiterResult());
    }
    EventProcessorResultImpl procResult = new EventProcessorResultImpl(inputEventCount, results);
    // Adds to rather than replaces the total, so each retrieval call adds its output count again.
    outputEventCount += procResult.getOutputEventCount();
    return procResult;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("EventProcessorImpl with config = ");
    sb.append(config);
    return sb.toString();
  }
  
  
}
