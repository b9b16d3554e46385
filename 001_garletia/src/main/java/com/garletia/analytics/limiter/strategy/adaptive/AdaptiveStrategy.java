/*
 * Aggregates user events by their collapsible-dimension values, then learns which values of each
 * dimension to keep and folds the rest into an OTHER value. The lifecycle is begin, append during
 * sampling, learn (directly or through end), more appends while the limit applies, and finally
 * getResults. Before learning, each distinct value vector gets its own aggregate in
 * eventAggregateByValue. After learning, unseen vectors go into buckets keyed by the sampled
 * vector. getResults then combines exact aggregates and buckets, capped by the configured output
 * size.
 */
package com.garletia.analytics.limiter.strategy.adaptive;

import com.garletia.analytics.limiter.AdaptiveConfig;
import com.garletia.analytics.limiter.EventLimiterResult;
import com.garletia.analytics.limiter.EventProcessorConfig;
import com.garletia.analytics.limiter.NamePath;
import com.garletia.analytics.limiter.StrategyType;
import com.garletia.analytics.limiter.UserEvent;
import com.garletia.analytics.limiter.data.AggregatedResult;
import com.garletia.analytics.limiter.data.OtherValue;
import com.garletia.analytics.limiter.data.UserEventAggregate;
import com.garletia.analytics.limiter.data.ValueVector;
import com.garletia.analytics.limiter.strategy.AbstractAggregationStrategy;
import com.garletia.analytics.limiter.strategy.EventLimiterStrategy;
import com.garletia.analytics.limiter.strategy.StrategyState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class AdaptiveStrategy
    extends AbstractAggregationStrategy
    implements EventLimiterStrategy
{

  /**
   * Retained values per dimension, rebuilt by learn and null until then; its iteration order fixes
   * the position of each dimension in a sampled ValueVector.
   */
  private Map<NamePath, Set<Object>> topDDimensionValueMap;
  /**
   * Resolved once per collapsible dimension; a dimension with no per-dimension entry shares the
   * global adaptive config.
   */
  private final Map<NamePath, AdaptiveConfig> perDimConfigMap;
  /**
   * Buckets keyed by sampled vectors, where non-retained values are replaced by OTHER.
   */
  private Map<ValueVector, UserEventAggregate> topEventAggregateByValue;

  public AdaptiveStrategy(EventProcessorConfig config)
  {
    super(config);
    this.perDimConfigMap = new HashMap<NamePath, AdaptiveConfig>();
    for (NamePath dimName: collapsibleDimensions) {
      AdaptiveConfig perDimConfig = config.getPerDimAdaptiveConfig().get(dimName);
      if (perDimConfig == null) {
        perDimConfig = config.getAdaptiveConfig();
      }
      this.perDimConfigMap.put(dimName, perDimConfig);
    }
  }

  @Override
  public StrategyType getType() {
  return StrategyType.ADAPTIVE_TOP_N;
 }

  @Override
  public void begin() {
    super.begin();
    this.currentState = StrategyState.COLLECTING_SAMPLES;
    this.topEventAggregateByValue = new LinkedHashMap<ValueVector, UserEventAggregate>();
    this.eventAggregateByValue = new LinkedHashMap<ValueVector, UserEventAggregate>();
  }

  @Override
  public void append(UserEvent event)
  {
    // Appends after end still pass this check, because end leaves the state at APPLYING_LIMIT
    // rather than FINISHED_COLLECTING.
    if (currentState == null || currentState == StrategyState.FINISHED_COLLECTING) {
      throw new IllegalStateException("Cannot add more events. Strategy is in end() state.");
    }
    numEvents++;
    ValueVector v = getCollapsibleValues(event);
    // An existing exact aggregate absorbs the event in either state, so vectors seen during
    // sampling keep exact counts after learning.
    UserEventAggregate e = this.eventAggregateByValue.get(v);
    if (e == null && currentState == StrategyState.COLLECTING_SAMPLES) {
      e = new UserEventAggregate(event, v, config.getCollapsibleDims(), config.getLongMetricDims(), config.getDoubleMetricDims());
      e.addEvent(event);
      this.eventAggregateByValue.put(v, e);
    }
    else if (e == null && currentState == StrategyState.APPLYING_LIMIT) {
      // Only vectors first seen after learning are collapsed; this relies on topDDimensionValueMap
      // having been built by learn.
      v = getSampledValueVector(event);
      e = this.topEventAggregateByValue.get(v);
      if (e == null) {
        e = new UserEventAggregate(event, v, config.getCollapsibleDims(), config.getLongMetricDims(), config.getDoubleMetricDims());
        e.addEvent(event);
        this.topEventAggregateByValue.put(v, e);
      }
      else {
        e.addEvent(event);
      }

    }
    else if (e != null) {
      e.addEvent(event);
    }
  }

  @Override
  public void learn()
  {
    // Retained values must be chosen before the buckets are built, since each bucket key is
    // computed from them.
    sampleCollapsableDimensions();
    createSampledEventBucket();
    this.currentState = StrategyState.APPLYING_LIMIT;
  }

  private void sampleCollapsableDimensions()
  {
    Map<NamePath, Map<Object, Integer>> dimValMap = getCollapsedDimensionValuesMap();
    this.topDDimensionValueMap = new LinkedHashMap<NamePath, Set<Object>>();
    for (Entry<NamePath, Map<Object, Integer>> dimKeyToVal: dimValMap.entrySet()) {
      NamePath key = dimKeyToVal.getKey();
      AdaptiveConfig adaptiveConfig = this.perDimConfigMap.get(key);
      List<Entry<Object, Integer>> sortedDimValsToCounts = new ArrayList<Entry<Object, Integer>>(dimKeyToVal.getValue().entrySet());
      Collections.sort(sortedDimValsToCounts, new Comparator<Entry<Object, Integer>>() {
        @Override
        public int compare(Entry<Object, Integer> o1, Entry<Object, Integer> o2) {
          return o2.getValue().compareTo(o1.getValue());
        }
      });
      Set<Object> dimValues = getDimValueSet(key);
      double topCount = 0;
      int startPos = 0;
      // Walks the values in descending count order, looking at no more than perDimMaximumN of
      // them. For example, with 100 events, counts 50 and 30 and a single upper bound of 0.4,
      // value 0 is kept outright (0.5 > 0.4) and startPos becomes 1. At i = 1, the running total
      // is 0.8. If the combined lower bound is 0.7, value 1 is then checked against the single
      // lower bound.
      for (int i = 0; (i < adaptiveConfig.getPerDimMaximumN()) && (sortedDimValsToCounts.size() > i); i++) {
        double dimValueCount = sortedDimValsToCounts.get(i).getValue();
        topCount += dimValueCount;
        if(dimValueCount / this.numEvents > adaptiveConfig.getSingleEventUpperBound()) {
          startPos = i + 1;
          dimValues.add(sortedDimValsToCounts.get(i).getKey());
        }
        if(topCount / this.numEvents > adaptiveConfig.getCombinedEventLowerBound()) {
          for(int j = startPos; j <= i; j++) {
            if ((sortedDimValsToCounts.get(j).getValue() / this.numEvents)
                > adaptiveConfig.getSingleEventLowerBound()) {
                dimValues.add(sortedDimValsToCounts.get(j).getKey());
            }
          }
          // startPos is set to i, not i+1, so value i is checked again when the combined bound is
          // next exceeded; the set ignores duplicates.
          startPos = i;
        }
      }
      // A dimension with no retained values still gets an empty set, so every one of its values
      // becomes OTHER.
      this.topDDimensionValueMap.put(key, dimValues);
    }
  }

  private Map<NamePath, Map<Object, Integer>> getCollapsedDimensionValuesMap()
  {
    Map<NamePath, Map<Object, Integer>> resultDimensionMap = new LinkedHashMap<NamePath, Map<Object, Integer>>();
    // Counts are weighted by each aggregate's event count, not by the number of distinct vectors.
    // Dimension order follows the first aggregate's dimension array.
    for (UserEventAggregate currEvent: this.eventAggregateByValue.values()) {
      NamePath[] dims = currEvent.getCollapsibleDimensions();
      Object[] vals = currEvent.getCollapsibleValues();
      for (int i = 0; i < dims.length; i++) {
        Map<Object, Integer> dimValToCount = resultDimensionMap.get(dims[i]);
        if (dimValToCount == null) {
          dimValToCount = new LinkedHashMap<Object, Integer>();
          resultDimensionMap.put(dims[i], dimValToCount);
        }
        Integer dimCount = dimValToCount.get(vals[i]);
        if (dimCount == null) {
          dimCount = new Integer(0);
        }
        dimCount = dimCount + currEvent.getEventCount();
        dimValToCount.put(vals[i], dimCount);
      }
    }
    return resultDimensionMap;
  }

  private void createSampledEventBucket()
  {
    this.topEventAggregateByValue = new LinkedHashMap<ValueVector, UserEventAggregate>();
    // Creates one bucket per sampled vector, seeded only with a sample event; events are not added
    // here. Several exact vectors can share a bucket.
    for (Entry<ValueVector, UserEventAggregate> entry: this.eventAggregateByValue.entrySet()) {
      ValueVector v = getSampledValueVector(entry.getValue().getSampleEvent());
      UserEventAggregate topSampledEvent = this.topEventAggregateByValue.get(v);
      if (topSampledEvent == null) {
        topSampledEvent = new UserEventAggregate(entry.getValue().getSampleEvent(), v, config.getCollapsibleDims(), config.getLongMetricDims(), config.getDoubleMetricDims());
        this.topEventAggregateByValue.put(v, topSampledEvent);
      }
    }
  }

  protected ValueVector getSampledValueVector(UserEvent inputEvent)
  {
    // If learn ran with no aggregates, the map is empty and every slot stays null.
    Object[] collapsedDimVals = new Object[config.getCollapsibleDims().length];
    int index = 0;
    for (Entry<NamePath, Set<Object>> dimToDimVal: this.topDDimensionValueMap.entrySet()) {
      Object dimValue = inputEvent.getDimensionValue(dimToDimVal.getKey());
      if (!dimToDimVal.getValue().contains(dimValue)) {
        collapsedDimVals[index] = OtherValue.OTHER;
      }
      else {
        collapsedDimVals[index] = dimValue;
      }
      index++;
    }
    return new ValueVector(collapsedDimVals);
  }

  private Set<Object> getDimValueSet(NamePath collapsableDimension)
  {
    Set<Object> returnSet = this.topDDimensionValueMap.get(collapsableDimension);
    if (returnSet == null) {
      returnSet = new LinkedHashSet<Object>();
      this.topDDimensionValueMap.put(collapsableDimension, returnSet);
    }
    return returnSet;
  }

  @Override
  public void end()
  {
    // Calling end after learn does not relearn, so later appends keep using the earlier choice of
    // retained values.
    if (this.currentState != StrategyState.APPLYING_LIMIT) {
      learn();
    }
  }

  @Override
  public EventLimiterResult getResults()
  {
    boolean applyingLimit = false;
    // getResults removes entries from both maps, so a second call sees different contents.
    this.numSamples = this.eventAggregateByValue.size();
    List<UserEventAggregate> result = new ArrayList<UserEventAggregate>();
    Set<ValueVector> toRemove = new LinkedHashSet<ValueVector>();
    //See if any from the top N is already in the full event list.
    int topN = config.getMaxOutput();
    for (Entry<ValueVector, UserEventAggregate> e: this.topEventAggregateByValue.entrySet()) {
      // A bucket without OTHER matches an exact vector. The exact aggregate is preferred; the
      // bucket is used only when that vector first appeared after learning. These entries are
      // added even beyond maxOutput.
      if (!e.getValue().getValueVector().hasOtherValue()) {
        UserEventAggregate val = this.eventAggregateByValue.remove(e.getKey());
        result.add(val != null ? val : e.getValue());
        toRemove.add(e.getKey());
      }
    }
    for (ValueVector v: toRemove) {
      this.topEventAggregateByValue.remove(v);
    }
    // Built after the removals above, so vectors already emitted are not listed twice.
    List<Entry<ValueVector, UserEventAggregate>> topNList = getSortedEventList();

    int i = 0;
    while (i < topNList.size() && result.size() < topN) {
      result.add(topNList.get(i).getValue());
      i++;
    }
    //Merge all the extra and build the OTHER category N+1
    while (i < topNList.size()) {
      Entry<ValueVector, UserEventAggregate> e = topNList.get(i);
      // Each aggregate beyond the output limit is merged into its OTHER-bearing bucket; one with
      // no matching bucket is dropped.
      ValueVector v = getSampledValueVector(e.getValue().getSampleEvent());
      UserEventAggregate ue = this.topEventAggregateByValue.get(v);
      if (ue != null) {
        ue.mergeAggregate(e.getValue());
      }
      i++;
    }
    for (Entry<ValueVector, UserEventAggregate> e : this.topEventAggregateByValue.entrySet()) {
      UserEventAggregate fullVals = this.eventAggregateByValue.get(e.getKey());
      // Empty seeded buckets are skipped. Emitting any bucket marks the result as limited.
      if (fullVals == null && e.getValue().getEventCount() != 0) {
        applyingLimit = true;
        result.add(e.getValue());
      }
    }


    return new AggregatedResult(applyingLimit, result, this.retainingDimensions);
  }

  @Override
  public String getLearningInfo()
  {
    // No learning details are reported; null is returned.
    return null;
  }

  @Override
  public String getSamplingInfo()
  {
    return null;
  }

  @Override
  public String getOtherInfo()
  {
    // Describes the OTHER vector from the base class.
    return getOtherValueVector().toString();
  }


}
