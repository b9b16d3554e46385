/*
 * Turns grouped per-application metric messages into one "app_stats" metric record per application
 * and passes each to a JSON fact logger. Each record is tagged with deployment details, cached
 * visualizer properties plus their Base64 copies, any registered API ids and the Mule and
 * collector versions. Per-app state is keyed by the id returned from configuration.overrideAppId,
 * so handle, addApiIds and unregisterApp all map names through it first. Nothing is recorded until
 * setMuleVersion supplies a non-null version.
 */
package com.garletia.analytics.collector.agent;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.garletia.agent.domain.monitoring.ApplicationMetrics;
import com.garletia.agent.domain.monitoring.GroupedApplicationsMetrics;
import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.analytics.collector.config.DeploymentType;
import com.garletia.analytics.collector.log.MetricRecord;
import com.garletia.analytics.collector.metrics.EnvironmentProvider;
import com.garletia.analytics.collector.metrics.JsonFactLogger;
import com.garletia.analytics.collector.metrics.Metrics;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.Fact;
import com.garletia.analytics.collector.util.Maps;
import com.garletia.analytics.collector.util.Tuple;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reports application stats metrics through a JSON fact logger.
 */
@Named("mule.agent.analytics.appstats")
@Singleton
public class AppStatsHandler extends AbstractMessageHandler
        implements InternalMessageHandler<GroupedApplicationsMetrics> {
    private static final Logger LOGGER = LogManager.getLogger(AppStatsHandler.class);

    @Inject
    private Base64InfluxSafeEncoder base64Encoder;
    /**
     * Cache of visualizer tags per app id, holding raw properties merged with their
     * "base64."-prefixed copies; filled only for deployed apps and cleared per app by
     * unregisterApp.
     */
    @GuardedBy("vizPropsLock")
    final Map<String, Map<String, String>> vizProps = new HashMap<>();

    private final Object vizPropsLock = new Object();
    /**
     * App id to its API ids joined with "_", e.g. ids ["a", "b"] are stored as "a_b".
     */
    Map<String, String> apiIdsMap = new ConcurrentHashMap<>();
    @Nullable
    private String muleVersion = null;

    /**
     * Memoized, so the logger is built on the first get() and that instance is reused afterwards;
     * RTF deployments write to output, all others to v2LogWriter.
     */
    private final Supplier<JsonFactLogger> jsonFactLoggerSupplier =
            Suppliers.memoize(new Supplier<JsonFactLogger>() {
                @Override
                public JsonFactLogger get() {
                    return new JsonFactLogger(Metrics.APP_STATS_METRIC,
                        new EnvironmentProvider(configuration, configuration.overrideAppId(null)),
                        configuration.getScheduledExecutorService().get(),
                        configuration.getAggregationTimeInterval(),
                        configuration.getDeploymentType() == DeploymentType.RTF ? output : v2LogWriter,
                        Metrics.BATCHER_SETTINGS_MAP);
                }
            });

    @Override
    public boolean handle(GroupedApplicationsMetrics message) {
        // Returns false, with nothing logged, when disabled, when the message is null or before a
        // Mule version has been set.
        if (!isEnabled() || message == null || muleVersion == null) {
            return false;
        }

        for (ApplicationMetrics am : message.getMetricsByApplicationName().values()) {
            // Apps whose overridden id is null are skipped and get no record.
            String appName = configuration.overrideAppId(am.getApplicationName());
            if (appName == null) {
                continue;
            }

            List<Tuple<String, String>> tags = createBaseTags();
            tags.add(Tuple.tuple("app_id", appName));

            DeploymentType deploymentType = configuration.getDeploymentType();
            if (deploymentType != null) {
                tags.add(Tuple.tuple("deployment_type", deploymentType.name()));
            }

            String publicIP = configuration.getPublicIP();
            if (publicIP != null) {
                tags.add(Tuple.tuple("public_ip", publicIP));
            }

            String deploymentHash = configuration.getDeploymentHash();
            if (deploymentHash != null) {
                tags.add(Tuple.tuple("deployment_hash", deploymentHash));
            }

            // Visualizer properties follow the fixed tags; an app that is not deployed contributes
            // none.
            for (Map.Entry<String, String> entry : Maps.emptyIfNull(getVizProps(appName)).entrySet()) {
                tags.add(Tuple.tuple(entry.getKey(), entry.getValue()));
            }

            String apiIds = apiIdsMap.get(appName);
            if (apiIds != null) {
                tags.add(Tuple.tuple("api_ids", apiIds));
            }

            tags.add(Tuple.tuple("mule_ver", muleVersion));
            tags.add(Tuple.tuple("ua_ver", configuration.getCollectorVersion()));

            Long timestamp = null;
            List<Tuple<String, String>> values = new ArrayList<>();
            for (Metric metric : am.getMetrics()) {
                String name = metric.getName();
                Number value = metric.getValue();
                // Values are stored as strings, so each Number is sent in its toString form.
                values.add(Tuple.tuple(name, value.toString()));
                if (timestamp == null) {
                    // the record takes the first metric's timestamp
                    timestamp = metric.getTimestamp();
                }
            }

            // An app with no metrics has no timestamp, so no record is emitted for it.
            if (timestamp != null) {
                MetricRecord record = MetricRecord.create("app_stats",
                    tags, values, timestamp.longValue());
                jsonFactLoggerSupplier.get().consume(new Event<Fact>(Fact.convert(record, record.getName())));
            }
        }
        return true;
    }

    /**
     * Maps the name through overrideAppId so it matches the keys handle and addApiIds used, then
     * drops both per-app entries.
     */
    void unregisterApp(String appName) {
        appName = configuration.overrideAppId(appName);
        synchronized (vizPropsLock) {
            vizProps.remove(appName);
        }
        apiIdsMap.remove(appName);
    }

    private Map<String, String> getVizProps(String appName) {
        // apps that are not deployed get no properties and are not cached
        if (!configuration.isAppDeployed(appName)) {
            return Collections.emptyMap();
        }

        synchronized (vizPropsLock) {
            // Once cached, an app's properties are not read from configuration again until
            // unregisterApp removes the entry.
            Map<String, String> result = vizProps.get(appName);
            if (result != null) {
                return result;
            }

            Map<String, String> rawProperties = configuration.getVisualizerProperties(appName);

            // add a "base64."-prefixed copy of each property holding its Base64 encoded value
            Map<String, String> base64EncodedProperties = encodeNonBase64ConfVizProperties(rawProperties);

            // With raw {"env": "prod"} the result holds "env" and "base64.env"; encoded entries go
            // in last, so they win over a raw key that already starts with "base64.".
            result = new HashMap<>();
            result.putAll(rawProperties);
            result.putAll(base64EncodedProperties);

            vizProps.put(appName, result);
            return result;
        }
    }

    /**
     * Returns the live cache map itself, not a copy.
     */
    Map<String, Map<String, String>> getCachedVizProps() {
        synchronized (vizPropsLock) {
            return this.vizProps;
        }
    }

    /**
     * Takes a map of visualizer properties and returns a map whose keys are the property names preceded by "base64."
     * and whose values are the Base64 encoded property values, made safe for use in InfluxDB.
     * Properties whose value is null or cannot be encoded are left out.
     *
     * @param vizProperties: input visualizer properties
     * @return a map with the Base64 encoded properties
     */
    Map<String, String> encodeNonBase64ConfVizProperties(Map<String, String> vizProperties) {
        Map<String, String> encodedNonBase64ConfProperties = new HashMap<>();
        for (Map.Entry<String, String> propNameAndValue : vizProperties.entrySet()) {
            try {
                final String encodedValue = base64Encoder.encode(propNameAndValue.getValue(), StandardCharsets.UTF_8);
                // A null raw value encodes to null, and putNonNull leaves that property out of the
                // result.
                Maps.putNonNull(encodedNonBase64ConfProperties,  "base64." + propNameAndValue.getKey(), encodedValue);
            } catch (Exception | AssertionError e) { // NOSONAR
                LOGGER.warn("Unable to make Base64 encoding for property '{}'. A normalized value will be used instead.", propNameAndValue.getKey());
            }
        }
        return encodedNonBase64ConfProperties;
    }


    public void addApiIds(@Nullable String appName, Collection<String> apiIds) {
        // A null app name or an empty collection leaves any stored ids unchanged; apiIds itself
        // must be non-null.
        if (appName != null && apiIds.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String id : apiIds) {
                if (sb.length() > 0) {
                    sb.append("_");
                }
                sb.append(id);
            }
            // Replaces any ids previously stored for the same app.
            apiIdsMap.put(configuration.overrideAppId(appName), sb.toString());
        }
    }

    /**
     * Setting null turns handle off again until a version is set.
     */
    public void setMuleVersion(@Nullable String version) {
        muleVersion = version;
    }

    /**
     * Builds the fact logger if it has not been built yet, then asks it to write its batcher.
     */
    void writeJsonBatcher() {
        jsonFactLoggerSupplier.get().writeBatcher();
    }
}
