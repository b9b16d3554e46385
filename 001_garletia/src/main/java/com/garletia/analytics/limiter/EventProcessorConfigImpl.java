/*
 * Holds the limiter's settings (strategy, output and container sizes, four sets of dimension name
 * paths, and default plus per-dimension adaptive settings) and converts them to and from flat
 * Properties keys under "limiter.". setConfiguration parses the properties and routes each
 * dimension set through its setter, which also rebuilds a sorted array view; the get...Dims
 * methods serve those arrays. toConfiguration writes the same keys back, sorting multi-value lists
 * and per-dimension entries case-insensitively. The per-dimension adaptive configs are built from
 * the default adaptive config, so the default must be loaded first.
 */
package com.garletia.analytics.limiter;

import com.garletia.analytics.limiter.data.StringNamePath;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class EventProcessorConfigImpl implements EventProcessorConfig {

    public static final char MULTI_VALUE_SEPARATOR = ',';
    public static final char PROPERTY_KEY_SEPARATOR = '.';
    public static final String LIMITER_STRATEGY_NAME = "limiter.strategy.name";
    public static final String LIMITER_STRATEGY_CONTAINER_SIZE = "limiter.strategy.container-size";
    public static final String LIMITER_OUTPUT_MAXIMUM = "limiter.output.size";
    public static final String LIMITER_INPUT_COLLASPSEABLE_DIMENSIONS = "limiter.input.collapsible-dimensions";
    public static final String LIMITER_INPUT_RETAINING_DIMENSIONS = "limiter.input.retaining-dimensions";
    public static final String LIMITER_INPUT_LONG_METRIC_DIMENSIONS = "limiter.input.long-metric-dimensions";
    public static final String LIMITER_INPUT_DOUBLE_METRIC_DIMENSIONS = "limiter.input.double-metric-dimensions";
    /**
     * Ends with the separator, so appending an attribute name or "index." yields a full key, e.g.
     * "limiter.strategy.adaptive.0.dimension".
     */
    public static final String LIMITER_ADAPTIVE_CONFIG_PREFIX = "limiter.strategy.adaptive" + PROPERTY_KEY_SEPARATOR;
    public static final String PER_DIM_ADAPTIVE_CONFIG_NAME = "dimension";

    private static final int DEFAULT_MAX_OUTPUT = 100;
    private static final NamePath[] EMPTY_PATH_ARRAY = new NamePath[0];

    private StrategyType strategy;
    private int maxOutput;
    private int containerSize;
    private Set<NamePath> collapsibleDimensions;
    private Set<NamePath> retainingDimensions;
    private Set<NamePath> longMetricDimensions;
    private Set<NamePath> doubleMetricDimensions;
    private final AdaptiveConfigImpl defaultAdaptiveConfig = new AdaptiveConfigImpl();
    private final Map<NamePath, AdaptiveConfigImpl> perDimAdaptiveConfig = new HashMap<NamePath, AdaptiveConfigImpl>();

    // Sorted array views of the dimension sets, rebuilt whenever a set is replaced
    private transient NamePath[] collapsibleDimensionArray = EMPTY_PATH_ARRAY;
    private transient NamePath[] retainingDimensionArray = EMPTY_PATH_ARRAY;
    private transient NamePath[] longMetricDimensionArray = EMPTY_PATH_ARRAY;
    private transient NamePath[] doubleMetricDimensionArray = EMPTY_PATH_ARRAY;

    /**
     * Strategy stays null until set or configured; toConfiguration then omits the strategy key.
     */
    public EventProcessorConfigImpl() {
        this.maxOutput = DEFAULT_MAX_OUTPUT;
        this.containerSize = 1000;
    }

    public void setProperties(Properties properties) {
        setConfiguration(properties);
    }

    /**
     * Keys absent from config leave strategy, maxOutput and containerSize unchanged, but each of
     * the four dimension sets is always replaced, by an empty set when its key is missing. Values
     * read here skip the range checks in setMaxOutput and setContainerSize.
     */
    public void setConfiguration(Properties config) {
        String strategyName = PropertiesUtil.getString(config, LIMITER_STRATEGY_NAME, null);
        if (strategyName != null) {
            // An unrecognised name aborts with IllegalArgumentException after nothing has been
            // changed, because this is the first step.
            StrategyType s = StrategyType.fromName(strategyName);
            if (s == null) {
                throw new IllegalArgumentException(strategyName + " is not a valid strategy.");
            }
            this.strategy = s;
        }
        this.maxOutput = PropertiesUtil.getInt(config, LIMITER_OUTPUT_MAXIMUM, maxOutput);
        this.containerSize = PropertiesUtil.getInt(config, LIMITER_STRATEGY_CONTAINER_SIZE, containerSize);

        // Each dimension list goes through its setter rather than straight into the field so the
        // matching sorted array is rebuilt as well.
        NamePath[] pathArray = toNamePaths(config, LIMITER_INPUT_COLLASPSEABLE_DIMENSIONS);
        HashSet<NamePath> dimensionSet = new HashSet<NamePath>();
        dimensionSet.addAll(Arrays.asList(pathArray));
        setCollapsibleDimensions(dimensionSet);

        pathArray = toNamePaths(config, LIMITER_INPUT_RETAINING_DIMENSIONS);
        dimensionSet = new HashSet<NamePath>();
        dimensionSet.addAll(Arrays.asList(pathArray));
        setRetainingDimensions(dimensionSet);

        pathArray = toNamePaths(config, LIMITER_INPUT_LONG_METRIC_DIMENSIONS);
        dimensionSet = new HashSet<NamePath>();
        dimensionSet.addAll(Arrays.asList(pathArray));
        setLongMetricDimensions(dimensionSet);

        pathArray = toNamePaths(config, LIMITER_INPUT_DOUBLE_METRIC_DIMENSIONS);
        dimensionSet = new HashSet<NamePath>();
        dimensionSet.addAll(Arrays.asList(pathArray));
        setDoubleMetricDimensions(dimensionSet);

        // Default value
        defaultAdaptiveConfig.fromConfiguration(config, LIMITER_ADAPTIVE_CONFIG_PREFIX);

        parsePerDimAdaptiveConfig(config);
    }

    /**
     * Groups keys of the form "limiter.strategy.adaptive.<index>.<attribute>" by index, strips the
     * first four tokens, and builds one adaptive config per index keyed by the path in its
     * "dimension" attribute. Previous per-dimension entries are cleared first, so a reload
     * replaces them.
     */
    private void parsePerDimAdaptiveConfig(Properties config) {
        perDimAdaptiveConfig.clear();

        // Loop through collecting per dim info
        Map<Integer, Properties> configByIndex = new HashMap<Integer, Properties>();
        // The prefix is searched without its trailing dot; keys such as
        // "limiter.strategy.adaptive.foo" also match and are filtered out below.
        Iterator<String> iter = PropertiesUtil.findKeys(config, LIMITER_ADAPTIVE_CONFIG_PREFIX.substring(0, LIMITER_ADAPTIVE_CONFIG_PREFIX.length() - 1));
        while (iter.hasNext()) {
            String key = iter.next();
            String[] tokens = StringUtils.split(key, PROPERTY_KEY_SEPARATOR);
            Integer configIndex = null;
            try {
                // A fourth token that is missing or not an integer throws, and the catch skips the
                // key; this drops the default adaptive keys, which share the prefix.
                configIndex = new Integer(tokens[3]);
            } catch (Exception e) {
                continue; // Not a per dim adaptive config key
            }
            // A key that stops at the index, like "limiter.strategy.adaptive.3", carries no
            // attribute and is ignored.
            if (tokens.length > 4) { // has the trailing configuration
                // Index is the fourth token, the attribute name follows it
                Properties perDimConfig = configByIndex.get(configIndex);
                if (perDimConfig == null) {
                    perDimConfig = new Properties();
                    configByIndex.put(configIndex, perDimConfig);
                }

                // Rejoins the rest so dotted attributes survive:
                // "limiter.strategy.adaptive.2.foo.bar" stores "foo.bar" under index 2.
                String[] newTokens = Arrays.copyOfRange(tokens, 4, tokens.length);
                perDimConfig.put(StringUtils.join(newTokens, PROPERTY_KEY_SEPARATOR), PropertiesUtil.getString(config, key, null));
            }
        }

        // Now build a config per dimension from the collected properties
        for (Integer index : configByIndex.keySet()) {
            Properties perDimConfig = configByIndex.get(index);
            // An index seen with attributes but no "dimension" entry fails the whole load.
            if (perDimConfig == null || !perDimConfig.containsKey(PER_DIM_ADAPTIVE_CONFIG_NAME)) {
                throw new IllegalArgumentException("Per dimensional configuration index " + index + " does not have a dimension name");
            }
            NamePath namePath = StringNamePath.fromString(PropertiesUtil.getString(perDimConfig,
                    PER_DIM_ADAPTIVE_CONFIG_NAME, null));
            // Starts from the default settings, then overlays only the attributes given for this
            // index, with an empty prefix because the keys were already stripped.
            AdaptiveConfigImpl dimensionalConfig = new AdaptiveConfigImpl(defaultAdaptiveConfig);
            dimensionalConfig.fromConfiguration(perDimConfig, "");
            // If two indexes name the same path, whichever is visited later replaces the earlier
            // one.
            perDimAdaptiveConfig.put(namePath, dimensionalConfig);
        }
    }

    public Properties toProperties() {
        Properties properties = new Properties();
        toConfiguration(properties);
        return properties;
    }

    /**
     * Writes into the given Properties, so keys already there from other sources are kept unless
     * overwritten or removed.
     */
    public void toConfiguration(Properties config) {
        if (strategy != null) {
            config.setProperty(LIMITER_STRATEGY_NAME, strategy.getName());
        }
        config.setProperty(LIMITER_OUTPUT_MAXIMUM, Integer.toString(maxOutput));
        config.setProperty(LIMITER_STRATEGY_CONTAINER_SIZE, Integer.toString(containerSize));

        toConfiguration(config, LIMITER_INPUT_COLLASPSEABLE_DIMENSIONS, collapsibleDimensions);
        toConfiguration(config, LIMITER_INPUT_RETAINING_DIMENSIONS, retainingDimensions);
        toConfiguration(config, LIMITER_INPUT_LONG_METRIC_DIMENSIONS, longMetricDimensions);
        toConfiguration(config, LIMITER_INPUT_DOUBLE_METRIC_DIMENSIONS, doubleMetricDimensions);

        defaultAdaptiveConfig.toConfiguration(config, LIMITER_ADAPTIVE_CONFIG_PREFIX);

        // Sort dimensions by name so the indexes are assigned in a stable order
        StringNamePath[] path = perDimAdaptiveConfig.keySet().toArray(new StringNamePath[perDimAdaptiveConfig.size()]);
        Arrays.sort(path, StringNamePath.CASE_INSENSITIVE_NAME_PATH_COMPARATOR);
        for (int i = 0; i < path.length; ++i) {
            AdaptiveConfigImpl perDimCfg = perDimAdaptiveConfig.get(path[i]);
            config.setProperty(new StringBuilder(LIMITER_ADAPTIVE_CONFIG_PREFIX).append(i).append(PROPERTY_KEY_SEPARATOR).append(
                    PER_DIM_ADAPTIVE_CONFIG_NAME).toString(), new StringNamePath(path[i]).toString());
            // A null map value still gets its "dimension" key but no attributes.
            if (perDimCfg != null) {
                perDimCfg.toConfiguration(config, LIMITER_ADAPTIVE_CONFIG_PREFIX + i + PROPERTY_KEY_SEPARATOR);
            }
        }
    }

    /**
     * Removing the key first means an empty or null set clears any stale value left in a reused
     * Properties. Values are sorted so the output does not depend on set iteration order; e.g.
     * {b.x, A.y} is written as "A.y,b.x".
     */
    private void toConfiguration(Properties config, String key, Set<NamePath> value) {
        config.remove(key);
        if (value == null || value.size() == 0) {
            return;
        }
        NamePath[] sortedValues = value.toArray(new NamePath[value.size()]);
        Arrays.sort(sortedValues, StringNamePath.CASE_INSENSITIVE_NAME_PATH_COMPARATOR);
        String[] values = new String[sortedValues.length];
        for (int i = 0; i < sortedValues.length; ++i) {
            values[i] = new StringNamePath(sortedValues[i]).toString();
        }
        config.setProperty(key, PropertiesUtil.convertToList(values, MULTI_VALUE_SEPARATOR));
    }


    /**
     * A missing property yields the shared empty array, so setConfiguration always ends up with a
     * non-null set.
     */
    private NamePath[] toNamePaths(Properties config, String propertyName) {
        String[] flatNamePaths = PropertiesUtil.getStringArray(config, propertyName, MULTI_VALUE_SEPARATOR, null);
        if (flatNamePaths == null) {
            return EMPTY_PATH_ARRAY;
        }
        NamePath[] result = new NamePath[flatNamePaths.length];
        for (int i = 0; i < flatNamePaths.length; ++i) {
            result[i] = flatNamePaths[i] == null ? null : new StringNamePath(flatNamePaths[i]);
        }
        return result;
    }

    @Override
    public StrategyType getStrategy() {
        return strategy;
    }

    public void setStrategy(StrategyType strategy) {
        this.strategy = strategy;
    }

    @Override
    public int getMaxOutput() {
        return maxOutput;
    }

    /**
     * Zero is accepted here, unlike setContainerSize, which requires at least 1.
     */
    public void setMaxOutput(int maxOutput) {
        if (maxOutput < 0) {
            throw new IllegalArgumentException("Can only have a non-negative maxOutputSize");
        }
        this.maxOutput = maxOutput;
    }

    @Deprecated
    @Override
    public int getSamplingSize() {
        // The deprecated sampling size and distribution bound accessors read and write the default
        // adaptive config, not any per-dimension entry.
        return defaultAdaptiveConfig.getPerDimMaximumN();
    }

    @Deprecated
    public void setSamplingSize(int samplingSize) {
        defaultAdaptiveConfig.setPerDimMaximumN(samplingSize);
    }

    @Override
    public int getContainerSize() {
        return containerSize;
    }

    public void setContainerSize(int containerSize) {
        if (containerSize <= 0) {
            throw new IllegalArgumentException("Can only have a positive containerSize");
        }
        this.containerSize = containerSize;
    }

    @Deprecated
    @Override
    public double getDistributionBound() {
        return defaultAdaptiveConfig.getCombinedEventLowerBound();
    }

    @Override
    public AdaptiveConfigImpl getAdaptiveConfig() {
        // Returns the live instance, so changes made through it affect this configuration and its
        // serialized form.
        return defaultAdaptiveConfig;
    }

    @Deprecated
    public void setDistributionBound(double distributionBound) {
        defaultAdaptiveConfig.setCombinedEventLowerBound(distributionBound);
    }

    public Set<NamePath> getCollapsibleDimensions() {
        // May return null when the set was set to null, while getCollapsibleDims returns an empty
        // array in that case.
        return collapsibleDimensions != null ? Collections.unmodifiableSet(collapsibleDimensions) : null;
    }

    /**
     * @see java.util.Set
     * @param collapsibleDimensions the set of collapsible dimensions (can be null)
     */
    public void setCollapsibleDimensions(Set<NamePath> collapsibleDimensions) {
        // The given set is stored as is, so later changes the caller makes to it appear in
        // getCollapsibleDimensions but not in the array built here at set time.
        this.collapsibleDimensions = collapsibleDimensions;
        collapsibleDimensionArray = getSortedArray(collapsibleDimensions);
    }

    public Set<NamePath> getRetainingDimensions() {
        return retainingDimensions != null ? Collections.unmodifiableSet(retainingDimensions) : null;
    }

    /**
     * @see java.util.Set
     * @param retainingDimensions the set of retaining dimensions (can be null)
     */
    public void setRetainingDimensions(Set<NamePath> retainingDimensions) {
        this.retainingDimensions = retainingDimensions;
        this.retainingDimensionArray = getSortedArray(retainingDimensions);
    }

    public Set<NamePath> getLongMetricDimensions() {
        return longMetricDimensions != null ? Collections.unmodifiableSet(longMetricDimensions) : null;
    }

    /**
     * The name paths of the metrics.
     * @see java.util.Set
     * @param metricDimensions the set of metric dimensions (can be null)
     */
    public void setLongMetricDimensions(Set<NamePath> metricDimensions) {
        this.longMetricDimensions = metricDimensions;
        this.longMetricDimensionArray = getSortedArray(metricDimensions);
    }

    public Set<NamePath> getDoubleMetricDimensions() {
        return doubleMetricDimensions != null ? Collections.unmodifiableSet(doubleMetricDimensions) : null;
    }

    /**
     * The name paths of the metrics.
     * @see java.util.Set
     * @param metricDimensions the set of metric dimensions (can be null)
     */
    public void setDoubleMetricDimensions(Set<NamePath> metricDimensions) {
        this.doubleMetricDimensions = metricDimensions;
        this.doubleMetricDimensionArray = getSortedArray(metricDimensions);
    }

    /**
     * Returns the internal array itself, so callers must not modify it; the same holds for the
     * other three ...Dims getters.
     */
    @Override
    public NamePath[] getCollapsibleDims() {
        return collapsibleDimensionArray;
    }

    @Override
    public NamePath[] getRetainingDims() {
        return retainingDimensionArray;
    }

    @Override
    public NamePath[] getLongMetricDims() {
        return longMetricDimensionArray;
    }

    @Override
    public NamePath[] getDoubleMetricDims() {
        return doubleMetricDimensionArray;
    }

    /**
     * Sorting uses the same case-insensitive comparator as toConfiguration, so the arrays and the
     * written lists share one order.
     */
    private NamePath[] getSortedArray(Set<NamePath> namePaths) {
        if (namePaths != null) {
            NamePath[] result = namePaths.toArray(new NamePath[namePaths.size()]);
            Arrays.sort(result, StringNamePath.CASE_INSENSITIVE_NAME_PATH_COMPARATOR);
            return result;
        }
        return EMPTY_PATH_ARRAY; // A null set is represented internally by an empty array
    }

    @Override
    public Map<NamePath, AdaptiveConfigImpl> getPerDimAdaptiveConfig() {
        // The live map is returned; it is cleared and refilled by each setConfiguration call.
        return perDimAdaptiveConfig;
    }

    @Override
    public String toString() {
        Properties config = new Properties();
        toConfiguration(config);
        StringWriter writer = new StringWriter();
        try {
            config.store(writer, null);
        } catch (IOException e) {
            // Ignore - should not happen
        }
        return "EventProcessorConfig [\n" + writer.toString() + "]";
    }

}
