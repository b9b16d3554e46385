/*
 * Passes every user event through without limiting or aggregating it. begin() starts an empty
 * list, append() adds each event to it, and getResults() wraps that list with the config in a
 * NonAggregatedResult. The configure, learn and end steps do nothing, and the reported state never
 * moves past COLLECTING_SAMPLES.
 */
package com.garletia.analytics.limiter.strategy.none;

import com.garletia.analytics.limiter.EventLimiterResult;
import com.garletia.analytics.limiter.EventProcessorConfig;
import com.garletia.analytics.limiter.StrategyType;
import com.garletia.analytics.limiter.UserEvent;
import com.garletia.analytics.limiter.data.NonAggregatedResult;
import com.garletia.analytics.limiter.strategy.EventLimiterStrategy;
import com.garletia.analytics.limiter.strategy.StrategyState;

import java.util.ArrayList;

/**
 * A non-strategy that collects all events without limiting or aggregating them.
 * 
 */
public class KeepAllStrategy implements EventLimiterStrategy
{

  private EventProcessorConfig config;
  /**
   * Null until begin() runs, so append, getBufferSize and getResults need begin() first; each
   * later begin() starts a new empty list.
   */
  private ArrayList<UserEvent> allEvents;

  public KeepAllStrategy(EventProcessorConfig config) {
    this.config = config;
    // configure is empty here, so the config is kept only for building the result.
    configure(config);
  }

  @Override
  public StrategyType getType() {
    return StrategyType.NONE;
  }

  @Override
  public void configure(EventProcessorConfig config) {
  }

  @Override
  public boolean isLimiting() {
    return false;
  }

  @Override
  public boolean isAggregating() {
    return false ;
  }

  @Override
  public void begin() {
    this.allEvents = new ArrayList<UserEvent>();
  }

  @Override
  public StrategyState getState() {
    return StrategyState.COLLECTING_SAMPLES;
  }

  @Override
  public void append(UserEvent event) {
    // No filtering, so duplicates and null events are stored too.
    this.allEvents.add(event);

  }

  @Override
  public int getBufferSize() {
    return this.allEvents.size();
  }

  @Override
  public void learn() {
  }

  @Override
  public void end() {
  }

  @Override
  public EventLimiterResult getResults() {
    // Wraps the events gathered since the last begin(), in append order.
    return new NonAggregatedResult(allEvents, config, StrategyState.COLLECTING_SAMPLES);
  }

  @Override
  public String getLearningInfo() {
    return "none";
  }

  @Override
  public String getSamplingInfo() {
    return "none";
  }

  @Override
  public String getOtherInfo() {
    return "none";
  }

}
