/*
 * Contract for a component that takes a configuration, accepts user events one at a time, counts
 * them and returns a limited result.
 */
package com.garletia.analytics.limiter.processor;

import com.garletia.analytics.limiter.EventLimiterResult;
import com.garletia.analytics.limiter.EventProcessorConfig;
import com.garletia.analytics.limiter.UserEvent;

/**
 * Interface to an Event Limiter
 * 
 */
public interface EventLimiter {
  
  public void configure(EventProcessorConfig configuration);

  public void append(UserEvent e);

  public int getInputEventCount();

  public EventLimiterResult retrieveLimiterResult();


}
