/*
 * Lifecycle of a limiter strategy: configure, begin, append events, learn when the buffer fills,
 * end, then read results. The state and buffer size tell the caller when learn() is due.
 */
package com.garletia.analytics.limiter.strategy;

import com.garletia.analytics.limiter.EventLimiterResult;
import com.garletia.analytics.limiter.EventProcessorConfig;
import com.garletia.analytics.limiter.StrategyType;
import com.garletia.analytics.limiter.UserEvent;

public interface EventLimiterStrategy {
  

  public StrategyType getType();
  
  public void configure(EventProcessorConfig config);

  public boolean isLimiting();
  
  public boolean isAggregating();
  
  public void begin();
  
  public StrategyState getState();

  public void append(UserEvent inputEvent);
  
  public int getBufferSize();

  public void learn();
  
  public void end();
  
  public EventLimiterResult getResults();
  
  public String getLearningInfo();
  
  public String getSamplingInfo();
  
  public String getOtherInfo();
}
