package com.garletia.analytics.limiter;

/**
 * Basic config class for the different Adaptive settings. This is used internally of {@link com.garletia.analytics.limiter.DefaultEventProcessorBuilder}
 * and realized in {@link com.garletia.analytics.limiter.AdaptiveConfigImpl}
 *
 * @see AdaptiveConfigImpl
 * @see com.garletia.analytics.limiter.DefaultEventProcessorBuilder#getAdaptiveConfigBuilder()
 * @see com.garletia.analytics.limiter.DefaultEventProcessorBuilder#getAdaptiveConfigBuilder(NamePath)
 */

public class AdaptiveConfigBuilder {

    /**
     * Holds only the values given to the setters. The field itself is never returned: apply reads
     * from it and writes into the target config.
     */
    private AdaptiveConfigImpl adaptiveConfig;

    /**
     * One flag per setter, because a value held in adaptiveConfig cannot tell a default from an
     * explicit setting. apply overrides only the flagged fields.
     */
    private boolean singleLowerBoundSet = false;
    private boolean singleUpperBoundSet = false;
    private boolean combinedLowerBoundSet = false;
    private boolean maximumNSet = false;


    /**
     * Package-private, so only code in this package creates these builders.
     */
    AdaptiveConfigBuilder() {
        adaptiveConfig = new AdaptiveConfigImpl();
    }

    /**
     * If an event has a value for a single dimension that is less than this value it is a good candidate
     * for being aggregated. {@code 0.0 < singleEventLowerBound < singleEventUpperBound < 1.0 }
     *
     * @param singleEventLowerBound
     * @return
     */
    public AdaptiveConfigBuilder setSingleEventLowerBound(double singleEventLowerBound) {
        // No range check here. Bounds are compared only in apply, once the inherited values are
        // known.
        singleLowerBoundSet = true;
        adaptiveConfig.setSingleEventLowerBound(singleEventLowerBound);
        return this;
    }


    /**
     * If an event has a value for a single dimension that is greater than this value it will
     * not be aggregated.  {@code 0.0 < singleEventLowerBound < singleEventUpperBound < 1.0 }
     *
     * @param singleEventUpperBound
     * @return
     */
    public AdaptiveConfigBuilder setSingleEventUpperBound(double singleEventUpperBound) {
        singleUpperBoundSet = true;
        adaptiveConfig.setSingleEventUpperBound(singleEventUpperBound);
        return this;
    }


    /**
     * If this ratio of events can be found such that their value distributions all cut off at the same frequency and
     * they collectively are less than this value then they all can be aggregated.
     *
     * @param combinedEventLowerBound
     * @return
     */
    public AdaptiveConfigBuilder setCombinedEventLowerBound(double combinedEventLowerBound) {
        combinedLowerBoundSet = true;
        adaptiveConfig.setCombinedEventLowerBound(combinedEventLowerBound);
        return this;
    }

    /**
     * An alteration to the traditional Adaptive Strategy this is used during initialization.
     * For a given dimension this is the maximum number of unique values taken from that
     * dimension that will have their value frequencies considered.
     * This is the count of Most Common values used by a dimension.
     *
     * @param maximumN
     * @return
     */
    public AdaptiveConfigBuilder setPerDimMaximumN(int maximumN) {
        maximumNSet = true;
        adaptiveConfig.setPerDimMaximumN(maximumN);
        return this;
    }

    /**
     * Validates and builds a new AdaptiveConfigImpl that includes any properties found on the base config, but overridden by properties set
     * on this builder.  If the base config is null, then a new config is built from this builder (overriding the defaults found inside the AdaptiveConfigImpl)
     *
     * @param baseConfig
     * @return
     */
    AdaptiveConfigImpl build(AdaptiveConfigImpl baseConfig) {
        // Without a base, the result starts from this builder's own values, so fields never set
        // keep the defaults of AdaptiveConfigImpl.
        if (baseConfig == null) return apply(new AdaptiveConfigImpl(adaptiveConfig));

        // apply runs on a new instance, so baseConfig itself is not changed.
        AdaptiveConfigImpl result = new AdaptiveConfigImpl(baseConfig);
        return apply(result);
    }

    /**
     * Validates and applies the set properties on this builder onto the provided AdaptiveConfigImpl instance.
     *
     * @param config
     * @return
     */
    public AdaptiveConfigImpl apply(AdaptiveConfigImpl config) {

        // An unset field keeps whatever config already holds, so a per-dimension builder can
        // override one bound and inherit the rest.
        if (singleLowerBoundSet) config.setSingleEventLowerBound(adaptiveConfig.getSingleEventLowerBound());
        if (singleUpperBoundSet) config.setSingleEventUpperBound(adaptiveConfig.getSingleEventUpperBound());
        if (combinedLowerBoundSet) config.setCombinedEventLowerBound(adaptiveConfig.getCombinedEventLowerBound());
        if (maximumNSet) config.setPerDimMaximumN(adaptiveConfig.getPerDimMaximumN());

        // The checks run on the merged values, so a bound set here can clash with one inherited
        // from config. Equal bounds pass, e.g. lower 0.2 and upper 0.2. When this throws, the
        // setters above have already written into config.
        if (config.getSingleEventLowerBound() > config.getSingleEventUpperBound()) {
            throw new IllegalArgumentException("single event lower bound (" + config.getSingleEventLowerBound() +
                    ") cannot be greater than single event upper bound (" + config.getSingleEventUpperBound() + ")");
        }

        // The single lower bound may equal the combined lower bound but not exceed it, e.g. 0.3
        // against 0.25 throws.
        if (config.getSingleEventLowerBound() > config.getCombinedEventLowerBound()) {
            throw new IllegalArgumentException("single event lower bound (" + config.getSingleEventLowerBound() +
                    ") cannot be greater than combined event upper bound (" + config.getCombinedEventLowerBound() + ")");
        }
        return config;

    }

}
