package com.garletia.analytics.limiter;

import com.garletia.analytics.limiter.data.StringNamePath;
import com.garletia.analytics.limiter.processor.EventProcessorImpl;
import com.garletia.analytics.limiter.processor.ImmutableEventProcessorConfig;
import com.garletia.analytics.limiter.processor.ImmutableEventProcessorFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Use this to build or configure an EvenProcessor
 */
public class DefaultEventProcessorBuilder {

    /**
     * Collects values from properties and setters. configure validates it and merges the add* sets
     * and the adaptive builders into it.
     */
    private final EventProcessorConfigImpl config;




    /**
     * The global adaptive builder. configure applies it to the adaptive config of config in place,
     * before any per-dimension builder.
     */
    private final AdaptiveConfigBuilder adaptiveConfigBuilder = new AdaptiveConfigBuilder();

    /**
     * Filled by the add* methods and merged in configure with the sets given through the set*
     * methods, so both routes contribute. Duplicates are dropped and a null element is kept.
     */
    private final HashSet<NamePath> retainingDims;
    private final HashSet<NamePath> collapsibleDims;
    private final HashSet<NamePath> longMetricDims;
    private final HashSet<NamePath> doubleMetricDims;
    /**
     * Keyed by NamePath, so two equal paths share one builder.
     */
    private final HashMap<NamePath, AdaptiveConfigBuilder> perDimAdaptiveBuilder = new HashMap<>();


    public DefaultEventProcessorBuilder() {
        config = new EventProcessorConfigImpl();

        retainingDims = new HashSet<NamePath>();
        collapsibleDims = new HashSet<NamePath>();
        longMetricDims = new HashSet<NamePath>();
        doubleMetricDims = new HashSet<NamePath>();


    }

    /**
     * Takes the given Properties and attempts to extract configuration values.
     * Unknown properties are still loaded as known properties of the processor
     * but do not have any benefit besides simple storage.
     *
     * @param properties
     * @return
     */
    public DefaultEventProcessorBuilder setProperties(Properties properties) {
        config.setProperties(properties);
        return this;
    }


    /**
     * Expects a string representing legal java properties.  This will call {@link com.garletia.analytics.limiter.DefaultEventProcessorBuilder#setProperties(java.io.Reader)}
     *
     * @param props
     * @return
     */
    public DefaultEventProcessorBuilder setProperties(String props) {

        // A null string throws NullPointerException here, not IllegalArgumentException.
        StringReader reader = new StringReader(props);

        try {
            this.setProperties(reader);
        } catch (IOException e) {
            // Only IOException is rewrapped. A malformed escape that Properties.load rejects
            // surfaces as its own IllegalArgumentException with a different message.
            throw new IllegalArgumentException("String given does not contain valid properties.");
        }

        return this;

    }

    /**
     * Expects a reader over a string representing legal java properties.  This will call {@link com.garletia.analytics.limiter.DefaultEventProcessorBuilder#setProperties(Properties)}
     * @param props
     * @return
     */
    public DefaultEventProcessorBuilder setProperties(Reader props) throws IOException {
        Properties properties = new Properties();
        // Properties.load leaves the reader open, so closing it stays with the caller.
        properties.load(props);
        return setProperties(properties);
    }

    /**
     * Expects an InputStream on a valid properties source.  This will call {@link com.garletia.analytics.limiter.DefaultEventProcessorBuilder#setProperties(Properties)}
     *
     * @param is
     * @return
     * @throws IOException
     */
    public DefaultEventProcessorBuilder setProperties(InputStream is) throws IOException {
        Properties properties = new Properties();
        // Properties.load leaves the stream open, so closing it stays with the caller.
        properties.load(is);
        return setProperties(properties);
    }


    /**
     * These are the dimensions that can be aggregated easily. If a dimension
     * does not appear in a UserEvent it is considered to be "collapsed"
     * for that event.
     *
     * @param namePaths
     */
    public DefaultEventProcessorBuilder addCollapsibleDimension(NamePath... namePaths) {

        // A null array is a no-op, which also covers a null array passed to the String overload.
        if (namePaths != null)
            for (NamePath namePath : namePaths) collapsibleDims.add(namePath);

        return this;
    }

    /**
     * These are the dimensions that can be aggregated easily. If a dimension
     * does not appear in a UserEvent it is considered to be "collapsed"
     * for that event.
     * Takes String arguments representing dimension name paths.
     *
     * @param namePaths
     */
    public DefaultEventProcessorBuilder addCollapsibleDimension(String... namePaths) {
        return addCollapsibleDimension(convertToNamePaths(namePaths));
    }


    /**
     * These are the dimensions that if present should always be retained as
     * opposed to be collapsed. Ideally this should never have more
     * values than the container size.
     *
     * @param namePaths
     */
    public DefaultEventProcessorBuilder addRetainingDimension(NamePath... namePaths) {

        if (namePaths != null)
            for (NamePath namePath : namePaths) retainingDims.add(namePath);

        return this;

    }

    /**
     * These are the dimensions that if present should always be retained as
     * opposed to be collapsed. Ideally this should never have more
     * values than the container size.
     * Takes String arguments representing dimension name paths.
     *
     * @param namePaths
     */
    public DefaultEventProcessorBuilder addRetainingDimension(String... namePaths) {
        return addRetainingDimension(convertToNamePaths(namePaths));
    }

    /**
     * Long metrics are summed if their events are aggregated into a single OtherValue bucket.
     *
     * @param namePaths
     */
    public DefaultEventProcessorBuilder addLongMetric(NamePath... namePaths) {

        if (namePaths != null)
            for (NamePath namePath : namePaths) longMetricDims.add(namePath);

        return this;

    }

    /**
     * Long metrics are summed if their events are aggregated into a single OtherValue bucket.
     * Takes String arguments representing dimension name paths.
     *
     * @param namePaths
     */
    public DefaultEventProcessorBuilder addLongMetric(String... namePaths) {
        return addLongMetric(convertToNamePaths(namePaths));
    }

    /**
     * Double metrics are collapsed to zero if their events are aggregated into a single OtherValue bucket.
     *
     * @param namePaths
     */
    public DefaultEventProcessorBuilder addDoubleMetric(NamePath... namePaths) {

        if (namePaths != null)
            for (NamePath namePath : namePaths) doubleMetricDims.add(namePath);

        return this;

    }

    /**
     * Double metrics are collapsed to zero if their events are aggregated into a single OtherValue bucket.
     * Takes String arguments representing dimension name paths.
     *
     * @param namePaths
     */
    public DefaultEventProcessorBuilder addDoubleMetric(String... namePaths) {
        return addDoubleMetric(convertToNamePaths(namePaths));
    }


    private NamePath[] convertToNamePaths(String... namePaths) {

        // Null stays null so the NamePath overload treats it as a no-op. Each string is parsed by
        // StringNamePath.fromString.
        if (namePaths == null) return null;

        NamePath[] args = new NamePath[namePaths.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = StringNamePath.fromString(namePaths[i]);
        }
        return args;
    }

    /**
     * The strategy that the processor will use to reduce created aggregates to fit
     * the desired output size.
     *
     * @param strategy
     */
    public DefaultEventProcessorBuilder setStrategy(StrategyType strategy) {
        config.setStrategy(strategy);
        return this;
    }

    /**
     * This is the desired number of aggregates that will created when using the events appended
     * to the processor. Final output size may be smaller when aggregates are unique.
     *
     * @param maxOutput
     */
    public DefaultEventProcessorBuilder setMaxOutput(int maxOutput) {
        config.setMaxOutput(maxOutput);
        return this;
    }

    /**
     * @deprecated Using this setting will effect all types of adaptive strategies (Default and None Singular)
     * and if present this value will override values set via Adaptive Configuration
     * @see com.garletia.analytics.limiter.AdaptiveConfig
     */
    @Deprecated
    public DefaultEventProcessorBuilder setSamplingSize(int samplingSize) {
        // This writes the same field as getAdaptiveConfigBuilder().setPerDimMaximumN, so whichever
        // call comes last wins.
        adaptiveConfigBuilder.setPerDimMaximumN(samplingSize);
        return this;
    }

    /**
     * Relates directly to the number or intermediary aggregates that can be created.
     * This provides the ability for smoother input use without massive output growth.
     * Once the number of aggregates created nears the containerSize the Adaptive Strategy
     * will be reapplied to all events currently aggregated. When the container is very large
     * in relation to the output it is possible to be saturated with Retained aggregates that
     * have very few contributing events as collapsable ones do.  There is a possibility for
     * excessive loss of information once a True Retained aggregate has been created because
     * it will hold onto whatever events are placed into it reguardless of their "quality".
     *
     * @param containerSize
     */
    public DefaultEventProcessorBuilder setContainerSize(int containerSize) {
        config.setContainerSize(containerSize);
        return this;
    }


    /**
     * The Adaptive Strategy will always have a default (global) AdaptiveConfig set. This is built from whatever
     * properties were given. This builder can be updated with whatever changes are required to the global config.
     * <p>
     * However the Adaptive Strategy will also allow per dimension configs as well. If an event is about to be aggregated
     * the event is checked first to see that all of its dimension values have frequencies that benefit by aggregating.
     * Some events will have dimensions whose values would be bad aggregates (such as a monotonic increasing sequence number)
     * For that dimension there will still be a global config entry. However we should still configure them so that
     * events aren't aggregated because of that dimension.
     * To apply a configuration for a specific dimension use the getAdaptiveConfigBuilder(NamePath) method.
     *
     * @return This instance is never null and always the same for a given dimension.
     * @See AdaptiveStrategy for more description of applying per dimension configuration.
     */
    public AdaptiveConfigBuilder getAdaptiveConfigBuilder() {
        return adaptiveConfigBuilder;
    }


    /**
     * When using the Adaptive Strategy each dimension may have their own Adaptive Config applied to them.
     * This allows for control over outlier values for certain dimensions but the Adaptive Strategy may not
     * be the best strategy to use for any aggregations associated with those outlier.
     * <p>
     * See information in the AdaptiveStrategy on determining if the strategy is being applied based on this
     * per dimension config or a global one.
     *
     * @param dimension
     * @see com.garletia.analytics.limiter.strategy.AdaptiveStrategy
     */
    public AdaptiveConfigBuilder getAdaptiveConfigBuilder(NamePath dimension) {
        // Creates and caches a builder on first request, so later calls return the same one.
        // Merely asking registers the dimension: configure then requires it to be collapsible and
        // throws otherwise, even if nothing was set on the builder.
        AdaptiveConfigBuilder result = perDimAdaptiveBuilder.get(dimension);
        if (result == null) {
            result = new AdaptiveConfigBuilder();
            perDimAdaptiveBuilder.put(dimension, result);
        }
        return result;

    }

    /**
     * @param namePath The Dimension NamePath for the dimension we wish to get the AdaptiveBuilder for
     * @see DefaultEventProcessorBuilder#getAdaptiveConfigBuilder(NamePath)
     */
    public AdaptiveConfigBuilder getAdaptiveConfigBuilder(String namePath) {
        return getAdaptiveConfigBuilder(StringNamePath.fromString(namePath));
    }

    /**
     * @param distributionBound
     * @deprecated Using this setting will effect all types of adaptive strategies (Default and None Singular)
     * and if present this value will override values set via Adaptive Configuration
     * @see com.garletia.analytics.limiter.AdaptiveConfig
     * @see com.garletia.analytics.limiter.DefaultEventProcessorBuilder#getAdaptiveConfigBuilder()
     */
    @Deprecated
    public DefaultEventProcessorBuilder setDistributionBound(double distributionBound) {
        // This writes the same field as getAdaptiveConfigBuilder().setCombinedEventLowerBound, so
        // whichever call comes last wins.
        getAdaptiveConfigBuilder().setCombinedEventLowerBound(distributionBound);
        return this;
    }


    /**
     * Explicitly sets the dimensions that can be aggregated easily. If a dimension
     * does not appear in a UserEvent it is considered to be "collapsed"
     * for that event.
     *
     * @param collaspeableDimensions
     */
    public DefaultEventProcessorBuilder setCollaspeableDimensions(Set<NamePath> collaspeableDimensions) {
        // Replaces the set held by config. Names added with addCollapsibleDimension are still
        // merged back in by configure, so they are not discarded.
        config.setCollapsibleDimensions(collaspeableDimensions);
        return this;
    }

    /**
     * Describes the dimensions that if present should always be retained as
     * opposed to be collapsed. Ideally this should never have more
     * values than the container size.
     *
     * @param retainingDimensions
     */
    public DefaultEventProcessorBuilder setRetainingDimensions(Set<NamePath> retainingDimensions) {
        config.setRetainingDimensions(retainingDimensions);
        return this;
    }

    /**
     * Describes the metric dimensions that will be summed together upon aggregating.
     *
     * @param metricDimensions
     */
    public DefaultEventProcessorBuilder setLongMetricDimensions(Set<NamePath> metricDimensions) {
        config.setLongMetricDimensions(metricDimensions);
        return this;
    }

    /**
     * Describes the metric dimensions that will be summed together upon aggregating.
     *
     * @param metricDimensions
     */
    public DefaultEventProcessorBuilder setDoubleMetricDimensions(Set<NamePath> metricDimensions) {
        config.setDoubleMetricDimensions(metricDimensions);
        return this;
    }


    /**
     * This method performs any validation and optimization then constructs the new EventProcessor.
     *
     * @return
     */
    public EventProcessor build() {
        // configure mutates config and the sets of this builder, and can throw
        // IllegalArgumentException before anything is constructed.
        configure();
        return new EventProcessorImpl(config);
    }

    /**
     * This method performs any validation and optimization then creates a new EventProcessor Factory.
     * @return
     */
    public EventProcessor.Factory buildFactory() {



        configure();


        // Of the adaptive settings, only perDimMaximumN and the combined lower bound reach the
        // factory config. The single bounds and the per-dimension configs are not passed here.
        ImmutableEventProcessorConfig immutableConfig = new ImmutableEventProcessorConfig(
                config.getMaxOutput(),
                config.getAdaptiveConfig().getPerDimMaximumN(),
                config.getContainerSize(),
                config.getAdaptiveConfig().getCombinedEventLowerBound(),
                config.getStrategy(),
                config.getRetainingDims(),
                config.getCollapsibleDims(),
                config.getLongMetricDims(),
                config.getDoubleMetricDims());

        return new ImmutableEventProcessorFactory(immutableConfig);

    }


    private void configure() {

        // This is checked first, so the container comparison below always runs against a positive
        // output size.
        if (config.getMaxOutput() <= 0)
            throw new IllegalArgumentException("Must set the output size to be > 0");

        if (config.getStrategy() == null)
            throw new IllegalArgumentException("Must specify a limiter strategy.");

        // Container size must be at least the output size, and equal passes. For example, with
        // output 100 a container of 100 is accepted and 99 is rejected. A negative size always
        // fails because the output size is already positive.
        if (config.getContainerSize() == 0 || config.getContainerSize() < config.getMaxOutput())
            throw new IllegalArgumentException("Container size (" + config.getContainerSize() + ") must be > output size (" + config.getMaxOutput() + ")");


        // Sets given through the set* methods are folded into the add* sets, then the merged sets
        // are written back below.
        if (config.getCollapsibleDimensions() != null && !config.getCollapsibleDimensions().isEmpty())
            for (NamePath p : config.getCollapsibleDimensions())
                collapsibleDims.add(p);

        if (config.getRetainingDimensions() != null && !config.getRetainingDimensions().isEmpty())
            for (NamePath p : config.getRetainingDimensions())
                retainingDims.add(p);

        if (config.getLongMetricDimensions() != null && !config.getLongMetricDimensions().isEmpty())
            for (NamePath p : config.getLongMetricDimensions())
                longMetricDims.add(p);

        if (config.getDoubleMetricDimensions() != null && !config.getDoubleMetricDimensions().isEmpty())
            for (NamePath p : config.getDoubleMetricDimensions())
                doubleMetricDims.add(p);

        config.setCollapsibleDimensions(collapsibleDims);
        config.setRetainingDimensions(retainingDims);
        config.setLongMetricDimensions(longMetricDims);
        config.setDoubleMetricDimensions(doubleMetricDims);


        // This must come before the loop, because per-dimension configs with no existing entry are
        // seeded from this global config and so inherit its overrides. Bound conflicts in the
        // global config throw here.
        adaptiveConfigBuilder.apply(config.getAdaptiveConfig());


        for (NamePath name : perDimAdaptiveBuilder.keySet()) {

            // An existing per-dimension entry is kept as the base. Otherwise a new one is started
            // from the global config.
            AdaptiveConfigImpl perDimAdaptiveConfig = config.getPerDimAdaptiveConfig().get(name);
            if (perDimAdaptiveConfig == null) perDimAdaptiveConfig = new AdaptiveConfigImpl(config.getAdaptiveConfig());

            // This relies on the merged set written above, so dimensions from either the add or
            // the set methods count.
            if (!config.getCollapsibleDimensions().contains(name))
                throw new IllegalArgumentException("Cannot have an Adaptive Config for " + name + " because this dimension is defined not collapsible.");

            // apply validates and updates perDimAdaptiveConfig in place and returns it, so the
            // stored entry carries the overrides for this dimension.
            config.getPerDimAdaptiveConfig().put(name

                    , perDimAdaptiveBuilder.get(name).apply(perDimAdaptiveConfig));
        }


    }


}
