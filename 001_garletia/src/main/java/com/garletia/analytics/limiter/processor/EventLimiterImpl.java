/*
 * Drives one limiter strategy. Each appended event is counted and passed to the strategy, which is
 * told to learn once its buffer is full, and each result retrieval closes the current cycle and
 * opens the next.
 */
package com.garletia.analytics.limiter.processor;

import com.garletia.analytics.limiter.EventLimiterResult;
import com.garletia.analytics.limiter.EventProcessorConfig;
import com.garletia.analytics.limiter.UserEvent;
import com.garletia.analytics.limiter.strategy.EventLimiterStrategy;
import com.garletia.analytics.limiter.strategy.StrategyState;

public class EventLimiterImpl implements EventLimiter {

  private int inputEventCount;
  private EventProcessorConfig config;
  private EventLimiterStrategy strategy;

  public EventLimiterImpl(EventProcessorConfig configuration) {
    // Set before the strategy is built so that append can read the container size.
    configure(configuration);
    this.inputEventCount = 0;
    // The strategy is built once from the constructor's config, so a later configure() call
    // changes only the config read in append, not the strategy.
    strategy = StrategyBuilder.getStrategy(configuration);
    strategy.begin();
  }
  
  @Override
  public void configure(EventProcessorConfig config) {
    this.config = config;
  }

  @Override
  public void append(UserEvent e) {
    inputEventCount++;
    
    // With containerSize 100, an event arriving while the buffer holds 100 entries and the
    // strategy is still collecting samples triggers learn() before that event is appended.
    if ((strategy.getBufferSize() >= config.getContainerSize()) && (strategy.getState() == StrategyState.COLLECTING_SAMPLES)) {
      strategy.learn();
    }
    strategy.append(e);
  }

  @Override
  public int getInputEventCount() {
    return inputEventCount;
  }

  @Override
  public EventLimiterResult retrieveLimiterResult() {
    // end() comes before getResults(), and begin() then resets the strategy for the next cycle.
    // inputEventCount is not reset and keeps counting across cycles.
    strategy.end();
    EventLimiterResult r = strategy.getResults();
    strategy.begin();
    return r;
  }
  

}
