/*
 * Shared base for strategies that group events by their retaining-dimension values. Each group is
 * kept in a map from value vector to aggregate, with a separate aggregate for the "other" bin. The
 * constructor validates the configuration and copies the dimension arrays. begin() must run before
 * any buffer use because it creates the map and sets the collecting state. Subclasses use the
 * helpers to extract key vectors, build the all-OTHER key and rank groups by event count.
 */
package com.garletia.analytics.limiter.strategy;

import com.garletia.analytics.limiter.EventProcessorConfig;
import com.garletia.analytics.limiter.NamePath;
import com.garletia.analytics.limiter.UserEvent;
import com.garletia.analytics.limiter.data.OtherValue;
import com.garletia.analytics.limiter.data.UserEventAggregate;
import com.garletia.analytics.limiter.data.ValueVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract base class for all strategies that aggregate events. This base class helps implement strategies that consolidate
 * events by their retaining dimensions into internal aggregate event forms. After such a consolidation, the max output event
 * size may be exceeded. So an additional reduction is needed. That reduction typically takes each aggregated event and either
 * passes it through or reduces it further into an other-bin aggregate by its collapsible dimensions.
 * 
 */
public abstract class AbstractAggregationStrategy implements EventLimiterStrategy {

  protected EventProcessorConfig config;
  /**
   * Null until begin() runs, so getBufferSize and getSortedEventList rely on begin() having run
   * first.
   */
  protected Map<ValueVector, UserEventAggregate> eventAggregateByValue;
  protected UserEventAggregate otherEvent;
  protected StrategyState currentState;

  protected int numSamples;
  protected double numEvents;
  protected NamePath[] retainingDimensions;
  protected NamePath[] collapsibleDimensions;
  protected NamePath[] longMetricDimensions;
  protected NamePath[] doubleMetricDimensions;

  /**
   * Validation runs first, so a rejected config leaves no partly built strategy.
   */
  protected AbstractAggregationStrategy(EventProcessorConfig config) {
    configure(config);
    retainingDimensions = config.getRetainingDims();
    collapsibleDimensions = config.getCollapsibleDims();
    longMetricDimensions = config.getLongMetricDims();
    doubleMetricDimensions = config.getDoubleMetricDims();
    numEvents = 0;
    numSamples = 0;
  };

  @Override
  public void configure(EventProcessorConfig config) {
    // Output size plus per-dimension maximum must be at least 1. For example, 0 and 0 give a sum
    // of 0 and are rejected.
    if (config.getMaxOutput() + config.getAdaptiveConfig().getPerDimMaximumN() < 1) {
      throw new IllegalArgumentException("Sum of SamplingSize and MaxOutputSize must be positive");
    }
    // With no per-dimension maximum, the output cannot exceed the container size. For example,
    // maxOutput 50 with containerSize 40 is rejected.
    if ((config.getAdaptiveConfig().getPerDimMaximumN() == 0) && (config.getMaxOutput() > config.getContainerSize())) {
      throw new IllegalArgumentException("If no sampling, MaxOutput must be less than ContainerSize");
    }
    // With maxOutput 0, the per-dimension maximum cannot exceed the container size. For example,
    // 60 with containerSize 40 is rejected.
    if ((config.getMaxOutput() == 0) && (config.getAdaptiveConfig().getPerDimMaximumN() > config.getContainerSize())) {
      throw new IllegalArgumentException("If no sampling, MaxOutput must be less than ContainerSize");
    }
    this.config = config;
  }

  @Override
  public boolean isLimiting() {
    return true;
  }

  @Override
  public boolean isAggregating() {
    return true;
  }

  /**
   * Returns null when no retaining dimensions are configured. Otherwise it returns the event's
   * values for those dimensions, in configured order.
   */
  protected ValueVector getRetainingValues(UserEvent inputEvent) {
    if (retainingDimensions != null) {
      Object[] values = inputEvent.getDimensionValues(retainingDimensions);
      return new ValueVector(values);
    }
    return null;
  }

  protected ValueVector getCollapsibleValues(UserEvent inputEvent) {
    if (collapsibleDimensions != null) {
      Object[] values = inputEvent.getDimensionValues(collapsibleDimensions);
      return new ValueVector(values);
    }
    return null;
  }

  /**
   * Builds a key with one OTHER marker for each collapsible dimension. For example, three
   * dimensions give [OTHER, OTHER, OTHER].
   */
  protected ValueVector getOtherValueVector() {
    Object[] otherVal = new Object[config.getCollapsibleDims().length];
    for (int i = 0; i < otherVal.length; i++) {
      otherVal[i] = OtherValue.OTHER;
    }
    return new ValueVector(otherVal);
  }

  /**
   * Returns the map's own entries, ordered by descending event count. For example, counts 5, 12
   * and 7 come out as 12, 7, 5.
   */
  protected List<Map.Entry<ValueVector, UserEventAggregate>> getSortedEventList() {
    List<Map.Entry<ValueVector, UserEventAggregate>> resultList = new ArrayList<Map.Entry<ValueVector, UserEventAggregate>>();
    for (Map.Entry<ValueVector, UserEventAggregate> entry : eventAggregateByValue.entrySet()) {
      resultList.add(entry);
    }
    Collections.sort(resultList, new Comparator<Map.Entry<ValueVector, UserEventAggregate>>() {
      @Override
      public int compare(Map.Entry<ValueVector, UserEventAggregate> o1, Map.Entry<ValueVector, UserEventAggregate> o2) {
        return o2.getValue().getEventCount() - o1.getValue().getEventCount();
      }
    });
    return resultList;
  }

  /**
   * Replaces the map and clears the other-bin and both counters, so nothing from an earlier cycle
   * carries over.
   */
  @Override
  public void begin() {
    currentState = StrategyState.COLLECTING_SAMPLES;
    this.eventAggregateByValue = new HashMap<ValueVector, UserEventAggregate>();
    otherEvent = null;
    numSamples = 0;
    numEvents = 0;
  }

  @Override
  public StrategyState getState() {
    return currentState;
  }

  /**
   * Counts distinct retaining-value groups, not raw events.
   */
  @Override
  public int getBufferSize() {
    return eventAggregateByValue.size();
  }

}
