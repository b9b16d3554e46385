/*
 * Holds the limiter settings as final fields set once in the constructor: output and sampling
 * sizes, container size, distribution bound, strategy type and four arrays of dimension paths.
 * Getters return those fields as stored. equals and hashCode compare arrays by content and the
 * double by its bit pattern, so two configs built from equal arguments are equal and hash alike.
 * The adaptive settings are not held here, and both adaptive getters throw.
 */
package com.garletia.analytics.limiter.processor;

import com.garletia.analytics.limiter.AdaptiveConfig;
import com.garletia.analytics.limiter.EventProcessorConfig;
import com.garletia.analytics.limiter.NamePath;
import com.garletia.analytics.limiter.StrategyType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

/**
 * Simple immutable implementation of EventProcessorConfig. It is serializable assuming the
 * compound dimension names, if specified, are themselves serializable.
 * 
 */
public class ImmutableEventProcessorConfig implements EventProcessorConfig, Serializable {
  private static final long serialVersionUID = -1385670428803312921L;
  /**
   * All fields are final and set only in the constructor. The arrays are stored as the references
   * passed in.
   */
  final int maxOutput;
  final int samplingSize;
  final int containerSize;
  final double distributionBound;
  final StrategyType strategy;
  final NamePath[] retainingDims;
  final NamePath[] collapsibleDims;
  final NamePath[] longMetricDims;
  final NamePath[] doubleMetricDims;

  public ImmutableEventProcessorConfig(int maxOutput, int samplingSize, int containerSize, double distributionBound,
      StrategyType strategy, NamePath[] retainingDims, NamePath[] collapsibleDims, NamePath[] longMetricDims,
      NamePath[] doubleMetricDims) {
    super();
    this.maxOutput = maxOutput;
    this.samplingSize = samplingSize;
    this.containerSize = containerSize;
    this.distributionBound = distributionBound;
    this.strategy = strategy;
    this.retainingDims = retainingDims;
    this.collapsibleDims = collapsibleDims;
    this.longMetricDims = longMetricDims;
    this.doubleMetricDims = doubleMetricDims;
  }

  @Override
  public StrategyType getStrategy() {
    return strategy;
  }

  @Override
  public int getMaxOutput() {
    return maxOutput;
  }

  @Override
  public int getSamplingSize() {
    return samplingSize;
  }

  @Override
  public int getContainerSize() {
    return containerSize;
  }

  @Override
  public double getDistributionBound() {
    return distributionBound;
  }

  @Override
  public NamePath[] getCollapsibleDims() {
    return collapsibleDims;
  }

  @Override
  public NamePath[] getRetainingDims() {
    return retainingDims;
  }

  @Override
  public NamePath[] getLongMetricDims() {
    return longMetricDims;
  }

  @Override
  public NamePath[] getDoubleMetricDims() {
    return doubleMetricDims;
  }

  /**
   * Each field is folded into a running value with multiplier 31, in a fixed order. Arrays
   * contribute Arrays.hashCode of their elements, so arrays with equal contents hash alike.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + Arrays.hashCode(collapsibleDims);
    result = prime * result + containerSize;
    long temp;
    temp = Double.doubleToLongBits(distributionBound);
    // The 64-bit pattern of the double is reduced to an int by XORing its high and low halves. For
    // 1.0 the bits are 0x3FF0000000000000, so the term is 0x3FF00000, which is 1072693248.
    result = prime * result + (int) (temp ^ (temp >>> 32));
    result = prime * result + Arrays.hashCode(doubleMetricDims);
    result = prime * result + Arrays.hashCode(longMetricDims);
    result = prime * result + maxOutput;
    result = prime * result + Arrays.hashCode(retainingDims);
    result = prime * result + samplingSize;
    // A null strategy type contributes 0 instead of being dereferenced.
    result = prime * result + ((strategy == null) ? 0 : strategy.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Requires the exact same class, so a subclass instance never equals an instance of this
    // class.
    if (getClass() != obj.getClass())
      return false;
    ImmutableEventProcessorConfig other = (ImmutableEventProcessorConfig) obj;
    // Arrays.equals compares element by element. Two null arrays are equal, and a null array never
    // equals a non-null one.
    if (!Arrays.equals(collapsibleDims, other.collapsibleDims))
      return false;
    if (containerSize != other.containerSize)
      return false;
    // Comparing bit patterns makes NaN equal to NaN, while 0.0 and -0.0 are unequal, which matches
    // hashCode.
    if (Double.doubleToLongBits(distributionBound) != Double.doubleToLongBits(other.distributionBound))
      return false;
    if (!Arrays.equals(doubleMetricDims, other.doubleMetricDims))
      return false;
    if (!Arrays.equals(longMetricDims, other.longMetricDims))
      return false;
    if (maxOutput != other.maxOutput)
      return false;
    if (!Arrays.equals(retainingDims, other.retainingDims))
      return false;
    if (samplingSize != other.samplingSize)
      return false;
    // The strategy type is compared by reference, not with equals().
    if (strategy != other.strategy)
      return false;
    return true;
  }

  /**
   * This config carries no adaptive settings, so any caller that reads them gets
   * UnsupportedOperationException.
   */
  @Override
  public AdaptiveConfig getAdaptiveConfig () {
    throw new UnsupportedOperationException("Not supported.");
  }
  
  @Override
  public Map<NamePath, ? extends AdaptiveConfig> getPerDimAdaptiveConfig() {
    throw new UnsupportedOperationException("Not supported.");
  }
}
