/*
 * Maps the strategy type in a configuration to a new strategy instance built from that same
 * configuration. There is one concrete strategy class for each supported type.
 */
package com.garletia.analytics.limiter.processor;

import com.garletia.analytics.limiter.EventProcessorConfig;
import com.garletia.analytics.limiter.strategy.EventLimiterStrategy;
import com.garletia.analytics.limiter.strategy.adaptive.AdaptiveStrategy;
import com.garletia.analytics.limiter.strategy.none.KeepAllStrategy;
import com.garletia.analytics.limiter.strategy.sampling.SamplingStrategy;
import com.garletia.analytics.limiter.strategy.topn.TopNStrategy;

public class StrategyBuilder {

  public static EventLimiterStrategy getStrategy(EventProcessorConfig config) {
    // A null config is rejected up front with a clear message instead of failing later inside the
    // switch.
    if (config == null) {
      throw new IllegalArgumentException("No configuration provided to build a strategy.");
    }
    switch (config.getStrategy()) {
      case NONE:
        return new KeepAllStrategy(config);
      case RANDOM_SAMPLING:
        return new SamplingStrategy(config);
      case TOP_N_ONLY:
        return new TopNStrategy(config);
      case ADAPTIVE_TOP_N:
        return new AdaptiveStrategy(config);
      // Any type without a case here is rejected at build time.
      default:
        throw new IllegalArgumentException("Strategy type " + config.getStrategy() + " is not supported.");
    }
  }

}
