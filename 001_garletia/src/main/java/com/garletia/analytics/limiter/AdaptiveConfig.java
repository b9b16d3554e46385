/*
 * Declares the read-only view of adaptive limiter settings: three ratio bounds and a per-dimension
 * maximum count.
 */
package com.garletia.analytics.limiter;

/**
 * Contains the configuration for the Adaptive Strategy
 */
public interface AdaptiveConfig {

    /**
     * Key suffixes that the implementation joins to a caller-supplied prefix when it reads or
     * writes Properties.
     */
    public static final String SINGLE_LOWER_BOUND = "single-event-lower-bound";
    public static final String SINGLE_UPPER_BOUND = "single-event-upper-bound";
    public static final String COMBINED_LOWER_BOUND = "combined-event-lower-bound";
    public static final String MAXIMUM_N = "maximum-n-per-dimension";

    public double getSingleEventLowerBound();

    public double getSingleEventUpperBound();

    public double getCombinedEventLowerBound();

    public int getPerDimMaximumN();
}
