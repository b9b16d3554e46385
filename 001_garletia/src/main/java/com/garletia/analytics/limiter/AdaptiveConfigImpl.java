/*
 * Holds adaptive settings in mutable fields that start at defaults and can be copied from another
 * AdaptiveConfig or loaded from and saved to Properties under a prefix. Loading chains defaults: a
 * deprecated unprefixed key is read with the current value as its default, and that result becomes
 * the default for the prefixed key. Setters reject ratios outside 0.0 to 1.0 and negative counts.
 */
package com.garletia.analytics.limiter;

import java.util.Properties;

/**
 * Adaptive Strategy settings that can be read from and written to Properties.
 */
public class AdaptiveConfigImpl implements AdaptiveConfig {

    /**
     * Only fromConfiguration reads this key, and toConfiguration never writes it.
     */
    @Deprecated
    public static final String LIMITER_STRATEGY_SAMPLING_SIZE =
            "limiter.strategy.sampling-size";
    /**
     * Read only by fromConfiguration, to give the default for the combined lower bound.
     */
    @Deprecated
    public static final String LIMITER_STRATEGY_DISTRIBUTION_BOUND =
            "limiter.output.distribution-bound";


    /**
     * These values are kept by the no-argument constructor and are the last defaults used in
     * fromConfiguration.
     */
    private double singleEventLowerBound = .01;
    private double singleEventUpperBound = .15;
    private double combinedEventLowerBound = .8;
    private int perDimMaximumN = 5;


    /**
     * Assigns the fields directly, so unlike the setters it does not range-check its arguments.
     */
    public AdaptiveConfigImpl(double singleEventLowerBound, double singleEventUpperBound, double combinedEventLowerBound, int maximumN) {
        this.singleEventLowerBound = singleEventLowerBound;
        this.singleEventUpperBound = singleEventUpperBound;
        this.combinedEventLowerBound = combinedEventLowerBound;
        this.perDimMaximumN = maximumN;
    }

    public AdaptiveConfigImpl() {

    }

    /**
     * Copies the four getter values of any AdaptiveConfig through the unchecked constructor.
     */
    public AdaptiveConfigImpl(AdaptiveConfig other) {
        this(other.getSingleEventLowerBound()
                , other.getSingleEventUpperBound()
                , other.getCombinedEventLowerBound()
                , other.getPerDimMaximumN());
    }


    public void fromConfiguration(Properties config, String prefix) {


        // The result is only a default for the prefixed key; with prefix "dim." the prefixed key
        // read is "dim.maximum-n-per-dimension".
        int samplingSize = PropertiesUtil.getInt(config, LIMITER_STRATEGY_SAMPLING_SIZE, getPerDimMaximumN());
        setPerDimMaximumN(PropertiesUtil.getInt(config, prefix + MAXIMUM_N, samplingSize));

        double distributionBound = PropertiesUtil.getDouble(config, LIMITER_STRATEGY_DISTRIBUTION_BOUND, getCombinedEventLowerBound());
        setCombinedEventLowerBound(PropertiesUtil.getDouble(config, prefix + COMBINED_LOWER_BOUND, distributionBound));

        // The single-event bounds have no deprecated key. Because each setter validates, an
        // out-of-range value throws IllegalArgumentException here after N and the combined bound
        // were already changed.
        setSingleEventLowerBound(PropertiesUtil.getDouble(config, prefix + SINGLE_LOWER_BOUND, getSingleEventLowerBound()));
        setSingleEventUpperBound(PropertiesUtil.getDouble(config, prefix + SINGLE_UPPER_BOUND, getSingleEventUpperBound()));

    }

    /**
     * Writes only the four prefixed keys and never the deprecated ones, overwriting any existing
     * entries.
     */
    public void toConfiguration(Properties config, String prefix) {

        config.setProperty(prefix + MAXIMUM_N, Integer.toString(getPerDimMaximumN()));
        config.setProperty(prefix + COMBINED_LOWER_BOUND, Double.toString(getCombinedEventLowerBound()));
        config.setProperty(prefix + SINGLE_LOWER_BOUND, Double.toString(getSingleEventLowerBound()));
        config.setProperty(prefix + SINGLE_UPPER_BOUND, Double.toString(getSingleEventUpperBound()));

    }


    @Override
    public double getSingleEventLowerBound() {
        return singleEventLowerBound;
    }

    @Override
    public double getSingleEventUpperBound() {
        return singleEventUpperBound;
    }

    @Override
    public double getCombinedEventLowerBound() {
        return combinedEventLowerBound;
    }

    @Override
    public int getPerDimMaximumN() {
        return perDimMaximumN;
    }


    /**
     * The check is inclusive, so 0.0 and 1.0 are accepted. No setter compares the lower bound with
     * the upper bound.
     */
    public void setSingleEventLowerBound(double singleEventLowerBound) {
        if (singleEventLowerBound < 0 || singleEventLowerBound > 1) {
            throw new IllegalArgumentException("single lower bound must be a ration betwen 0.0 and 1.0");
        }
        this.singleEventLowerBound = singleEventLowerBound;
    }

    public void setSingleEventUpperBound(double singleEventUpperBound) {
        if (singleEventUpperBound < 0 || singleEventUpperBound > 1) {
            throw new IllegalArgumentException("single upper bound must be a ration betwen 0.0 and 1.0");
        }
        this.singleEventUpperBound = singleEventUpperBound;

    }

    public void setCombinedEventLowerBound(double combinedEventLowerBound) {
        if (combinedEventLowerBound < 0 || combinedEventLowerBound > 1) {
            throw new IllegalArgumentException("combined upper bound must be a ration betwen 0.0 and 1.0");
        }
        this.combinedEventLowerBound = combinedEventLowerBound;

    }

    /**
     * Zero is accepted; only negative counts are rejected.
     */
    public void setPerDimMaximumN(int maximumN) {
        if (maximumN < 0) {
            throw new IllegalArgumentException("maximum N cannot be less than 0");
        }
        this.perDimMaximumN = maximumN;
    }

}
