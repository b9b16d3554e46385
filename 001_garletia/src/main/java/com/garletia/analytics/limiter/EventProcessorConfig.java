/*
 * Declares read-only event processor settings: strategy, output and sampling sizes, a distribution
 * bound, a general AdaptiveConfig plus per-dimension ones keyed by NamePath, and NamePath lists.
 */
package com.garletia.analytics.limiter;

import java.util.Map;

/**
 * Configuration of an EventProcessor.
 */
public interface EventProcessorConfig {

	public StrategyType getStrategy();
	public int getMaxOutput();
	public int getSamplingSize();
	public int getContainerSize();
	public double getDistributionBound();
	public AdaptiveConfig getAdaptiveConfig();
	public Map<NamePath,? extends AdaptiveConfig> getPerDimAdaptiveConfig();
	public NamePath[] getCollapsibleDims();
	public NamePath[] getRetainingDims();
	public NamePath[] getLongMetricDims();
	public NamePath[] getDoubleMetricDims();
}
