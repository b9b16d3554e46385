/*
 * Phases a strategy moves through. begin() starts at COLLECTING_SAMPLES.
 */
package com.garletia.analytics.limiter.strategy;

public enum StrategyState {
  COLLECTING_SAMPLES, APPLYING_LIMIT, FINISHED_COLLECTING
}
