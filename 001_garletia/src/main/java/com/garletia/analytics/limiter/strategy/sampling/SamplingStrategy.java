/*
 * Keeps a uniform random sample of the events it receives. begin() clears the buffer, and every
 * event appended while collecting is kept. After learn() the buffer size stays fixed and each
 * later event replaces a random slot with reservoir-sampling odds. end() rejects further appends,
 * and getResults() wraps whatever the buffer holds.
 */
package com.garletia.analytics.limiter.strategy.sampling;

import com.garletia.analytics.limiter.EventLimiterResult;
import com.garletia.analytics.limiter.EventProcessorConfig;
import com.garletia.analytics.limiter.StrategyType;
import com.garletia.analytics.limiter.UserEvent;
import com.garletia.analytics.limiter.data.NonAggregatedResult;
import com.garletia.analytics.limiter.strategy.EventLimiterStrategy;
import com.garletia.analytics.limiter.strategy.StrategyState;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Random sampling strategy used to limit event array */
public class SamplingStrategy implements EventLimiterStrategy {
  /**
   * One generator is shared by all instances of this strategy.
   */
  private static final Random rand = new Random();

  private StrategyState currentState;
  private EventProcessorConfig config;
  /**
   * Counts every append since begin(), including those made while collecting, so it sets the
   * replacement odds.
   */
  private int eventCount;
  private List<UserEvent> allEvents;

  public SamplingStrategy(EventProcessorConfig config) {
    configure(config);
    currentState = StrategyState.COLLECTING_SAMPLES;
    allEvents = new ArrayList<UserEvent>();
  }

  @Override
  public StrategyType getType() {
    return StrategyType.RANDOM_SAMPLING;
  }

  @Override
  public void configure(EventProcessorConfig config) {
    this.config = config;
  }

  @Override
  public boolean isLimiting() {
    return true;
  }

  @Override
  public boolean isAggregating() {
    return false;
  }

  @Override
  public void begin() {
    currentState = StrategyState.COLLECTING_SAMPLES;
    eventCount = 0;
    allEvents = new ArrayList<UserEvent>();
  }

  @Override
  public StrategyState getState() {
    return currentState;
  }

  @Override
  public void append(UserEvent event) {
    // Counted before the state checks, so the bound passed to nextInt is at least 1.
    eventCount++;
    if (currentState == StrategyState.FINISHED_COLLECTING) {
      throw new IllegalStateException("Cannot add more events. Strategy is in end() state.");
    } else if (currentState == StrategyState.COLLECTING_SAMPLES) {
      allEvents.add(event);
    } else if (currentState == StrategyState.APPLYING_LIMIT) {
      // With 100 buffered events, the 150th draws from 0 to 149 and replaces a slot only when the
      // draw is below 100, a chance of 100 in 150.
      int evictIndex = rand.nextInt(eventCount);
      if (evictIndex < allEvents.size()) {
        allEvents.set(evictIndex, event);
      }
    }
  }

  @Override
  public int getBufferSize() {
    return allEvents.size();
  }

  @Override
  public void learn() {
    // The buffer size reached at this point becomes the sample size for the rest of the run.
    currentState = StrategyState.APPLYING_LIMIT;
  }

  @Override
  public void end() {
    currentState = StrategyState.FINISHED_COLLECTING;
  }

  @Override
  public EventLimiterResult getResults() {
    // The result holds the sampled events themselves rather than aggregates of them.
    return new NonAggregatedResult(allEvents, config, currentState);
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
