/*
 * Resolves the collector's runtime settings from JVM system properties, environment variables,
 * files under the mule home directory and an optional RuntimeConfig handed in through
 * setRuntimeConfig. Identity values such as the org, environment, runtime and cluster ids are
 * looked up lazily through ordered fallbacks and cached in fields, and getOrgId also records which
 * DeploymentType supplied the org id. Feature flags, sampling sizes and payload settings come from
 * ResettableSupplier instances whose reset() is invoked by this class's reset(), which also drops
 * runtimeConfig and raises the flags polled by shouldResetApiMetricsPipeline and
 * shouldResetCustomMetricsPipeline. Metric log locations come from MetricLog settings and are kept
 * inside the mule logs directory. Calling setRunning(false) while running triggers that reset.
 */
package com.garletia.analytics.collector.config;

import com.google.common.base.Enums;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.garletia.analytics.collector.config.model.ApiMetrics;
import com.garletia.analytics.collector.config.model.HarvesterConfig;
import com.garletia.analytics.collector.config.model.MetricLog;
import com.garletia.analytics.collector.config.model.RuntimeConfig;
import com.garletia.analytics.collector.config.model.RuntimeId;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import com.garletia.analytics.collector.util.ResettableSupplier;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Marked as a singleton for injection, so injected users share the cached identity fields,
 * MetricLog objects, deployed-app set and pipeline reset flags held in this one instance.
 */
@Singleton
public class Configuration {

    /**
     * Anypoint Platform Visualizer
     */
    public static final String VISUALIZER_PROPERTY_NAMESPACE = "anypoint.platform.visualizer.";
    /**
     * Stands in for the namespace in keys copied by extractProperties, so a property named with
     * the namespace followed by Layer is returned by getVisualizerProperties under the key
     * viz.layer.
     */
    public static final String VISUALIZER_PROPERTY_PREFIX = "viz.";

    /**
     * Base64 properties
     */
    public static final String BASE64_PROPERTY_PREFIX = "base64.";

    /**
     * CH1
     */
    public static final String PROPERTY_CLOUDHUB_ORG_ID = "csorganization.id";
    /**
     * Read first by getEnvId, ahead of the runtime config id and the ENV_ID environment variable.
     */
    public static final String PROPERTY_ENV_ID = "environment.id";

    /**
     * Config flags
     */
    public static final String PROPERTY_FLAG_ENABLE_AGENT = "anypoint.platform.config.analytics.agent.enabled";
    /**
     * isEnabled combines this with the enable flag: a value of true in any case turns the agent
     * off, even when the enable flag is also true.
     */
    public static final String PROPERTY_FLAG_DISABLE_AGENT = "anypoint.platform.config.analytics.agent.disabled";
    /**
     * Read by isHeaderInjectionEnabledSupplier; isHeaderInjectionPropertySet only tests whether it
     * is present at all.
     */
    public static final String PROPERTY_FLAG_DISABLE_HEADER_INJECTION = "anypoint.platform.config.analytics.agent.header_injection.disabled";
    public static final String PROPERTY_API_METRICS_LEVEL = "anypoint.platform.config.analytics.agent.api_metrics.level";
    /**
     * The level text from the property or from ApiMetrics is upper-cased and matched against these
     * names; an absent or unknown value becomes ALL.
     */
    public static enum ApiMetricsLevel {NONE, BLOCKED, FAILED, ALL}
    public static final String PROPERTY_FLAG_ENABLE_API_CLIENT_IP_METRICS = "anypoint.platform.config.analytics.agent.api_metrics.client_ip.enabled";
    /**
     * Comma-separated list; endpointNormalizerPatternsSupplier trims each entry and drops empty
     * ones.
     */
    public static final String PROPERTY_FLAG_ENDPOINT_PATH_PATTERN = "anypoint.platform.config.analytics.endpoint.patterns";
    public static final String PROPERTY_API_METRICS_CLIENT_IP_SAMPLING_SIZE = "anypoint.platform.config.analytics.agent.api_metrics.client_ip.sampling_size";
    public static final String PROPERTY_FLAG_ENABLE_API_PATH_METRICS = "anypoint.platform.config.analytics.agent.api_metrics.path.enabled";
    public static final String PROPERTY_API_METRICS_PATH_SAMPLING_SIZE = "anypoint.platform.config.analytics.agent.api_metrics.path.sampling_size";
    public static final String PROPERTY_FLAG_ENABLE_API_COUNTRY_METRICS = "anypoint.platform.config.analytics.agent.api_metrics.country.enabled";
    public static final String PROPERTY_API_METRICS_COUNTRY_SAMPLING_SIZE = "anypoint.platform.config.analytics.agent.api_metrics.country.sampling_size";
    public static final String PROPERTY_FLAG_ENABLE_API_RAW_METRICS = "anypoint.platform.config.analytics.agent.api_raw_metrics.enabled";
    public static final String PROPERTY_FLAG_ENABLE_PAYLOAD_METRICS_ENABLED = "anypoint.platform.config.analytics.agent.abp_metrics.enabled";
    public static final String PROPERTY_FLAG_ENABLE_PAYLOAD_METRICS_FREQUENCY = "anypoint.platform.config.analytics.agent.abp_metrics.frequency";
    /**
     * Used as a cluster id fallback, as the core pricing asset id on CLOUDHUB, and as the first
     * input of the deployment hash.
     */
    public static final String APP_ID_PROPERTY = "application.id";
    public static final String PROPERTY_FLAG_MULE_STATS_ENABLED = "anypoint.platform.config.analytics.agent.mule_stats.enabled";
    public static final String PROPERTY_AGENT_ORIGIN = "anypoint.platform.config.analytics.agent.origin";
    /**
     * Comma-separated list split the same way as the endpoint patterns; a missing property gives
     * an empty set.
     */
    public static final String PROPERTY_PRESERVED_ENDPOINT_TOKENS = "anypoint.platform.config.analytics.agent.preserved_endpoint_tokens";
    public static final String PROPERTY_FLAG_ENABLE_RAML_BASED_ENDPOINT_NORMALIZATION = "anypoint.platform.config.analytics.agent.raml_based_endpoint_normalization.enabled";
    public static final String PROPERTY_FLAG_ENABLE_LOGS_FORWARDING = "anypoint.platform.monitoring.logs_forwarding.enabled";
    public static final String PROPERTY_FLAG_ENABLE_JVM_HEAP_TOTAL_TO_XMX = "anypoint.platform.config.analytics.agent.jvm.heap_total_to_xmx.enabled";

    /**
     * System properties for hybrid org and server
     */
    public static final String PROPERTY_HYBRID_ORG_ID = "__internal.organization.id";
    /**
     * First source tried by getRuntimeId, ahead of runtime.id and worker.id.
     */
    public static final String PROPERTY_HYBRID_SVR_ID = "__internal.server.id";
    public static final String HTTP_APP_WORKER_HEADER = "x-anypnt-app-worker";

    /**
     * RTF env variables
     */
    private static final String RTF_APP_NAME_ENV_VAR = "APP_NAME";
    /**
     * Read by overrideAppId when no fullDomain value was found.
     */
    private static final String RTF_MULE_APP_NAME_ENV_VAR = "MULE_APP_NAME";
    /**
     * Read once by getServerId and cached even when absent.
     */
    private static final String RTF_NODE_NAME_ENV_VAR = "NODE_NAME";
    /**
     * Last fallback of getRuntimeId, used only when every property, config and file source gave
     * null.
     */
    private static final String RTF_POD_NAME_ENV_VAR = "POD_NAME";
    /**
     * Second environment fallback of getClusterId, after TARGET_ID.
     */
    private static final String RTF_RTF_ID_ENV_VAR = "RTF_ID";
    private static final String RTF_ORG_ID_ENV_VAR = "ORG_ID";
    /**
     * getMasterOrgId tries this before ROOT_ORG_ID and before the runtime config id.
     */
    private static final String RTF_MASTER_ORG_ID_ENV_VAR = "MASTER_ORG_ID";
    private static final String RTF_ROOT_ORG_ID_ENV_VAR = "ROOT_ORG_ID";
    private static final String RTF_ENV_ID_ENV_VAR = "ENV_ID";
    /**
     * Read by isProduction when the runtime config id gives no production flag.
     */
    private static final String RTF_IS_PRODUCTION_VAR = "IS_PRODUCTION";
    private static final String RTF_TARGET_ID_ENV_VAR = "TARGET_ID";
    /**
     * Returned as the core pricing asset id for RTF deployments when present.
     */
    private static final String RTF_DEPLOYMENT_ID_ENV_VAR = "DEPLOYMENT_ID";
    /**
     * Only an explicit false-like value disables metering on RTF; billing, by contrast, needs an
     * explicit true-like value.
     */
    private static final String RTF_METERING_ENABLED_ENV_VAR = "MULE_METERING_ENABLED";
    private static final String RTF_BILLING_ENABLED_ENV_VAR = "MULE_BILLING_ENABLED";

    /** Default config values */
    private static final String DEFAULT_CUSTOM_METRICS_FORMAT = "line";

    /**
     * Reopened and parsed on every getCH1DumpProp call; a missing or unreadable file yields null,
     * which the metering supplier treats as enabled and the billing supplier as disabled.
     */
    public static final String CH1_PROP_DUMP_FILE = "/home/ion-mule/muleProperties.dump";

    public static final String PROPERTY_FLAG_METERING_ENABLED = "mule.metering.enabled";
    public static final String PROPERTY_FLAG_BILLING_ENABLED = "mule.billing.enabled";

    private static final Logger LOGGER = LogManager.getLogger(Configuration.class);

    /**
     * Prepended to worker.id in getRuntimeId: a worker.id of 3 gives the runtime id worker-3.
     */
    private static final String WORKER_PREFIX = "worker-";

    /**
     * Filters the country directory listing; each ? matches exactly one character, so only zip
     * files with exactly eight characters after the underscore are seen as a country database.
     */
    public static final PathMatcher LOCATION_DB_MATCHER = FileSystems.getDefault().getPathMatcher("glob:**/Anypoint-Country_????????.zip");

    /**
     * Indexed by 4-bit values from 0 to 15 in printHexBinary, so hashes come out as upper-case
     * hex.
     */
    private static final char[] hexCode = "0123456789ABCDEF".toCharArray();

    /**
     * Guava memoization reads mule.home once, so later changes to the property are not seen;
     * concatenating with an empty string turns an absent property into the text null rather than
     * passing null to Paths.get.
     */
    private final Supplier<Path> muleHomeSupplier = Suppliers.memoize(new Supplier<Path>() {

        @Override
        public Path get() {
            return Paths.get(System.getProperty("mule.home") + "");
        }

    });

    /**
     * Memoized like the mule home; getSafePath resolves every metric log name against this
     * directory and checks the result stays under it.
     */
    private final Supplier<Path> muleLogsPathSupplier = Suppliers.memoize(new Supplier<Path>() {

        @Override
        public Path get() {
            return getMuleHome().resolve("logs");
        }

    });

    /**
     * Not memoized: each call resolves am under the memoized mule home again.
     */
    private final Supplier<Path> amHomePathSupplier = new Supplier<Path>() {
        @Override
        public Path get() {
            return getMuleHome().resolve("am");
        }
    };

    /**
     * Directory from which getRuntimeId reads server.id and getProxyUrl reads proxy.url.
     */
    private final Supplier<Path> amConfigPathSupplier = new Supplier<Path>() {
        @Override
        public Path get() {
            return getMuleHome().resolve("am").resolve("config");
        }
    };

    /**
     * Not memoized, so each getCountryDbPath call re-resolves .mule/.am/country under the mule
     * home and asks forceMkdir to create it with its parents; a failure is only logged, so callers
     * can get a path that does not exist.
     */
    private final Supplier<Path> countryDbPathSupplier = new Supplier<Path>() {
        @Override
        public Path get() {
            Path countryDbPath;
            countryDbPath = getMuleHome().resolve(".mule").resolve(".am").resolve("country");
            forceMkdir(countryDbPath);
            return countryDbPath;
        }
    };

    private final Supplier<Path> muleAgentYmlPathSupplier = new Supplier<Path>() {
        @Override
        public Path get() {
            return getMuleHome().resolve("conf").resolve("mule-agent.yml");
        }
    };

    /**
     * Written through setAgentStarted and setRunning and read without locking; volatile makes a
     * write from one thread visible to readers on others.
     */
    private volatile boolean isAgentStarted = false;
    private volatile boolean isRunning = false;

    /**
     * File names and rollover patterns are relative: getSafePath resolves them under the mule logs
     * directory and falls back to these defaults when a configured value would leave it; the %i
     * placeholder is returned unchanged.
     */
    public static final String DEFAULT_METRIC_FILE_NAME = "_metric.log";
    public static final String DEFAULT_METRIC_FILE_PATTERN = "_metric-%i.log";

    public static final String DEFAULT_CUSTOM_METRIC_FILE_NAME = "_custom_metric.log";
    public static final String DEFAULT_CUSTOM_METRIC_FILE_PATTERN = "_custom_metric-%i.log";

    public static final String DEFAULT_METERING_FILE_NAME = "_metering_metric.log";
    public static final String DEFAULT_METERING_FILE_PATTERN = "_metering_metric-%i.log";

    public static final String DEFAULT_METRIC_V2_FILE_NAME = "_v2_metric.log";
    public static final String DEFAULT_METRIC_V2_FILE_PATTERN = "_v2_metric-%i.log";

    public static final String DEFAULT_RAW_API_METRIC_FILE_NAME = "_raw_api_metric.log";
    public static final String DEFAULT_RAW_API_METRIC_FILE_PATTERN = "_raw_api_metric-%i.log";

    /**
     * Sizes and counts are kept as text and passed straight into MetricLog; the meter log defaults
     * to smaller files but more of them, 100 KB times 20 against 10 MB times 10.
     */
    private static final String DEFAULT_MAX_FILE_SIZE = "10 MB";
    private static final String DEFAULT_MAX_FILE_SIZE_FOR_CORE_PRICING = "100 KB";
    private static final String DEFAULT_MAX_NUM_FILES = "10";
    private static final String DEFAULT_MAX_NUM_FILES_FOR_CORE_PRICING = "20";

    private static final String RAW_API_METRICS_MAX_FILE_SIZE = "5 MB";
    private static final String CUSTOM_METRICS_MAX_FILE_SIZE = "2 MB";

    private static final int DEFAULT_API_METRICS_CLIENT_IP_SAMPLING_SIZE = 20;
    private static final int DEFAULT_API_METRICS_PATH_SAMPLING_SIZE = 20;
    private static final int DEFAULT_API_METRICS_COUNTRY_SAMPLING_SIZE = 20;

    /**
     * Filled on the first getter call from runtimeConfig when it carries a value, else from the
     * defaults; reset() does not clear these fields, so a RuntimeConfig set after the first read
     * does not change them.
     */
    @Nullable
    private MetricLog metricLog;
    @Nullable
    private MetricLog metricV2Log;
    @Nullable
    private MetricLog meterLog;
    @Nullable
    private MetricLog customMetricLog;
    @Nullable
    private MetricLog rawApiMetricLog;

    /**
     * No runtimeConfig or no harvester section counts as premium; otherwise the product tier,
     * taken as 1 when missing, must be at least 1. Example: tier 0 gives false, a null tier or
     * tier 2 gives true. isCustomMetricEnabled and isRawApiMetricEnabled build on this.
     */
    private final ResettableSupplier<Boolean> isPremiumTierSupplier = new ResettableSupplier<>(new Supplier<Boolean>() {

        @Override
        public Boolean get() {
            if (runtimeConfig != null) {
                HarvesterConfig harvesterConfig = runtimeConfig.getHarvester();
                if (harvesterConfig != null) {
                    return ((int) ObjectUtils.defaultIfNull(harvesterConfig.getProductTier(), 1)) >= 1;
                }
            }
            return true;
        }

    });

    /**
     * Set only as a side effect of getOrgId, to the source that supplied the org id; it stays null
     * while no org id has been found.
     */
    @Nullable
    private DeploymentType deploymentType;
    @Nullable
    private RuntimeConfig runtimeConfig;
    /**
     * These identity fields act as caches: a null result is looked up again on the next call, so a
     * value can appear after setRuntimeConfig, but once found it is kept, and reset() does not
     * clear it.
     */
    @Nullable
    private String orgId;
    @Nullable
    private String masterOrgId;
    @Nullable
    private String envId;
    @Nullable
    private String isProduction;
    @Nullable
    private String envType;
    @Nullable
    private String runtimeId;
    @Nullable
    private String clusterId;
    @Nullable
    private String serverName;
    @Nullable
    private String appId;
    @Nullable
    private String proxyUrl;

    /**
     * The separate flags let getServerId, getPublicIP and getDeploymentHash cache a null result as
     * well, so each is computed at most once per instance.
     */
    private boolean isServerIdSet = false;
    @Nullable
    private String serverId;

    private boolean isPublicIPSet = false;
    @Nullable
    private String publicIP;

    private boolean isDeploymentHashSet = false;
    @Nullable
    private String deploymentHash;

    /**
     * Enabled unless the disable property parses as true; BooleanUtils also accepts words such as
     * yes or on, so a disable value of yes turns injection off, while an unset or unrecognised
     * value leaves it on.
     */
    private final ResettableSupplier<Boolean> isHeaderInjectionEnabledSupplier = new ResettableSupplier<>(new Supplier<Boolean>() {
        @Override
        public Boolean get() {
            String val = System.getProperty(PROPERTY_FLAG_DISABLE_HEADER_INJECTION);
            return !BooleanUtils.isTrue(BooleanUtils.toBooleanObject(val)); }
    });

    /**
     * The system property wins; only when it is absent does the ApiMetrics level count. Example:
     * failed gives FAILED, while an unknown word or no value at all gives ALL.
     */
    private final ResettableSupplier<ApiMetricsLevel> apiMetricsLevelSupplier = new ResettableSupplier<>(new Supplier<ApiMetricsLevel>() {
        @Override
        public ApiMetricsLevel get() {
            String val = System.getProperty(PROPERTY_API_METRICS_LEVEL);
            if (val == null) {
                ApiMetrics apiMetrics = getApiMetrics();
                if (apiMetrics != null) {
                    val = apiMetrics.getApiMetricsLevel();
                }
            }
            return Enums.getIfPresent(ApiMetricsLevel.class, Strings.nullToEmpty(val).toUpperCase()).or(ApiMetricsLevel.ALL);
        }
    });

    /**
     * Custom metrics are on for premium tier, or on any tier once the agent origin property holds
     * non-blank text.
     */
    private final ResettableSupplier<Boolean> isCustomMetricEnabledSupplier = new ResettableSupplier<>(new Supplier<Boolean>() {
        @Override
        public Boolean get() {
            return isPremiumTier() || isAgentOriginConfigured();
        }
    });

    /**
     * BooleanUtils.toBoolean gives false for null or unrecognised text, so only a true-like
     * property or the config flag enables raw metrics, and never outside the premium tier.
     */
    private final ResettableSupplier<Boolean> isRawApiMetricEnabledSupplier = new ResettableSupplier<>(new Supplier<Boolean>() {
        @Override
        public Boolean get() {
            return isPremiumTier() && (BooleanUtils.toBoolean(System.getProperty(PROPERTY_FLAG_ENABLE_API_RAW_METRICS)) || getRawApiMetricEnabled());
        }
    });

    /**
     * isNotFalse is true for a true-like, unset or unrecognised property, so client IP metrics are
     * on by default; only an explicit false-like value makes the result depend on the ApiMetrics
     * flag, which can still turn them on.
     */
    private final ResettableSupplier<Boolean> isApiClientIpMetricEnabledSupplier = new ResettableSupplier<>(new Supplier<Boolean>() {
        @Override
        public Boolean get() {
            return BooleanUtils.isNotFalse(BooleanUtils.toBooleanObject(System.getProperty(PROPERTY_FLAG_ENABLE_API_CLIENT_IP_METRICS)))
                    || getApiClientIpMetricEnabled();
        }
    });

    /**
     * A present property always decides, even when it is not a number: 50 gives 50, abc gives 20,
     * and the config value is then not consulted. Without the property, the ApiMetrics size is
     * used, or 20 when it or ApiMetrics is missing.
     */
    private final ResettableSupplier<Integer> apiMetricsClientIpSamplingSizeSupplier = new ResettableSupplier<>(new Supplier<Integer>() {
        @Override
        public Integer get() {
            String val = System.getProperty(PROPERTY_API_METRICS_CLIENT_IP_SAMPLING_SIZE);
            if (val != null) {
                return NumberUtils.toInt(val, DEFAULT_API_METRICS_CLIENT_IP_SAMPLING_SIZE);
            }

            ApiMetrics apiMetrics = getApiMetrics();
            if (apiMetrics != null) {
                return ObjectUtils.defaultIfNull(apiMetrics.getClientIpSamplingSize(), DEFAULT_API_METRICS_CLIENT_IP_SAMPLING_SIZE);
            }

            return DEFAULT_API_METRICS_CLIENT_IP_SAMPLING_SIZE;
        }
    });

    /**
     * Same rule as client IP metrics: on unless the property is false-like and the ApiMetrics path
     * flag is not true.
     */
    private final ResettableSupplier<Boolean> isApiPathMetricEnabledSupplier = new ResettableSupplier<>(new Supplier<Boolean>() {
        @Override
        public Boolean get() {
            return BooleanUtils.isNotFalse(BooleanUtils.toBooleanObject(System.getProperty(PROPERTY_FLAG_ENABLE_API_PATH_METRICS)))
                    || getApiPathMetricEnabled();
        }
    });

    /**
     * Same precedence as the client IP sampling size: property parsed with a default of 20, then
     * the ApiMetrics value, then 20.
     */
    private final ResettableSupplier<Integer> apiMetricsPathSamplingSizeSupplier = new ResettableSupplier<>(new Supplier<Integer>() {
        @Override
        public Integer get() {
            String val = System.getProperty(PROPERTY_API_METRICS_PATH_SAMPLING_SIZE);
            if (val != null) {
                return NumberUtils.toInt(val, DEFAULT_API_METRICS_PATH_SAMPLING_SIZE);
            }

            ApiMetrics apiMetrics = getApiMetrics();
            if (apiMetrics != null) {
                return ObjectUtils.defaultIfNull(apiMetrics.getPathSamplingSize(), DEFAULT_API_METRICS_PATH_SAMPLING_SIZE);
            }

            return DEFAULT_API_METRICS_PATH_SAMPLING_SIZE;
        }
    });

    /**
     * Besides the flag, requires isCountryDbCurrent, which lists the country directory, so this
     * also turns false when no matching database file is stored.
     */
    private final ResettableSupplier<Boolean> isApiCountryMetricEnabledSupplier = new ResettableSupplier<>(new Supplier<Boolean>() {
        @Override
        public Boolean get() {
            return (BooleanUtils.isNotFalse(BooleanUtils.toBooleanObject(System.getProperty(PROPERTY_FLAG_ENABLE_API_COUNTRY_METRICS)))
                    || getApiCountryMetricEnabled()) && isCountryDbCurrent();
        }
    });

    /**
     * Same precedence as the other sampling sizes, with its own default of 20.
     */
    private final ResettableSupplier<Integer> apiMetricsCountrySamplingSizeSupplier = new ResettableSupplier<>(new Supplier<Integer>() {
        @Override
        public Integer get() {
            String val = System.getProperty(PROPERTY_API_METRICS_COUNTRY_SAMPLING_SIZE);
            if (val != null) {
                return NumberUtils.toInt(val, DEFAULT_API_METRICS_COUNTRY_SAMPLING_SIZE);
            }

            ApiMetrics apiMetrics = getApiMetrics();
            if (apiMetrics != null) {
                return ObjectUtils.defaultIfNull(apiMetrics.getCountrySamplingSize(), DEFAULT_API_METRICS_COUNTRY_SAMPLING_SIZE);
            }

            return DEFAULT_API_METRICS_COUNTRY_SAMPLING_SIZE;
        }
    });

    /**
     * Example: a value of " a, ,b " splits, trims and drops the empty entry to the set {a, b}; an
     * absent property becomes an empty string and so an empty set.
     */
    private final ResettableSupplier<Set<String>> preservedEndpointTokensSupplier = new ResettableSupplier<>(new Supplier<Set<String>>() {
        @Override
        public Set<String> get() {
            String val = Objects.toString(System.getProperty(PROPERTY_PRESERVED_ENDPOINT_TOKENS), "");
            return ImmutableSet.copyOf(Splitter.on(',').trimResults().omitEmptyStrings().split(val));
        }
    });

    private final ResettableSupplier<Set<String>> endpointNormalizerPatternsSupplier = new ResettableSupplier<>(new Supplier<Set<String>>() {
        @Override
        public Set<String> get() {
            String val = Objects.toString(System.getProperty(PROPERTY_FLAG_ENDPOINT_PATH_PATTERN), "");
            return ImmutableSet.copyOf(Splitter.on(',').trimResults().omitEmptyStrings().split(val));
        }
    });

    /**
     * On unless the property parses as a false-like value; an absent or unrecognised property
     * leaves it on.
     */
    private final ResettableSupplier<Boolean> isRamlBasedEndpointNormalizationEnabledSupplier = new ResettableSupplier<>(new Supplier<Boolean>() {
        @Override
        public Boolean get() {
            return BooleanUtils.isNotFalse(BooleanUtils.toBooleanObject(System.getProperty(PROPERTY_FLAG_ENABLE_RAML_BASED_ENDPOINT_NORMALIZATION)));
        }
    });

    /**
     * A true-like property enables payload metrics anywhere; otherwise the abp metrics config must
     * say enabled and the deployment type must be CLOUDHUB.
     */
    private final ResettableSupplier<Boolean> isPayloadMetricEnabledSupplier = new ResettableSupplier<>(new Supplier<Boolean>() {
        @Override
        public Boolean get() {
            if (BooleanUtils.isTrue(BooleanUtils.toBooleanObject(System.getProperty(PROPERTY_FLAG_ENABLE_PAYLOAD_METRICS_ENABLED)))) {
                return true;
            }
            return runtimeConfig != null && runtimeConfig.getAbpMetrics() != null
                    && BooleanUtils.isTrue(runtimeConfig.getAbpMetrics().getEnabled())
                    && getDeploymentType() == DeploymentType.CLOUDHUB;
        }
    });

    /**
     * 300000 ms is the fallback at every step: a property of abc gives 300000, and so does a
     * config without a frequency. A present property is used even when the config holds another
     * value.
     */
    private final ResettableSupplier<Integer> payloadMetricFrequencySupplier = new ResettableSupplier<>(new Supplier<Integer>() {
        @Override
        public Integer get() {
            String systemProp = System.getProperty(PROPERTY_FLAG_ENABLE_PAYLOAD_METRICS_FREQUENCY);
            if (systemProp != null) {
                return NumberUtils.toInt(systemProp, 300000);
            }

            Integer frequency = runtimeConfig != null && runtimeConfig.getAbpMetrics() != null ?
                    runtimeConfig.getAbpMetrics().getFrequency() : null;
            return frequency != null ? frequency : 300000;
        }
    });

    /**
     * Builds a new HashSet from the abp metrics whitelist, or an empty set when runtimeConfig, its
     * abp section or the list is null.
     */
    private final ResettableSupplier<HashSet<String>> payloadMetricWhitelistSupplier = new ResettableSupplier<HashSet<String>>(
            new Supplier<HashSet<String>>() {
                @Override
                public HashSet<String> get() {
                    List<String> list = runtimeConfig != null && runtimeConfig.getAbpMetrics() != null ?
                            runtimeConfig.getAbpMetrics().getWhitelist() : null;
                    return new HashSet<String>(MoreObjects.firstNonNull(list, Collections.<String>emptyList()));
                }
            }
    );

    /**
     * Same construction as the whitelist, from the blacklist.
     */
    private final ResettableSupplier<HashSet<String>> payloadMetricBlacklistSupplier = new ResettableSupplier<HashSet<String>>(
            new Supplier<HashSet<String>>() {
                @Override
                public HashSet<String> get() {
                    List<String> list = runtimeConfig != null && runtimeConfig.getAbpMetrics() != null ?
                            runtimeConfig.getAbpMetrics().getBlacklist() : null;
                    return new HashSet<String>(MoreObjects.firstNonNull(list, Collections.<String>emptyList()));
                }
            }
    );

    /**
     * Same shape as the payload metric flag, but reads the mule stats property and the abp process
     * metrics flag; config only counts on CLOUDHUB.
     */
    private final ResettableSupplier<Boolean> isMuleStatsEnabledSupplier = new ResettableSupplier<>(new Supplier<Boolean>() {
        @Override
        public Boolean get() {
            if (BooleanUtils.isTrue(BooleanUtils.toBooleanObject(System.getProperty(PROPERTY_FLAG_MULE_STATS_ENABLED)))) {
                return true;
            }
            return runtimeConfig != null && runtimeConfig.getAbpMetrics() != null
                    && BooleanUtils.isTrue(runtimeConfig.getAbpMetrics().getAbpProcessMetricsEnabled())
                    && getDeploymentType() == DeploymentType.CLOUDHUB;
        }
    });

    /**
     * Memoized, so the pool is built on the first get and its size is fixed then from
     * getThreadPoolSize; threads are named Pipeline-Scheduled-0, Pipeline-Scheduled-1 and so on.
     */
    private final Supplier<ScheduledExecutorService> scheduledExecSupplier = Suppliers.memoize(new Supplier<ScheduledExecutorService>() {
        @Override
        public ScheduledExecutorService get() {
            return Executors.newScheduledThreadPool(getThreadPoolSize(), new ThreadFactoryBuilder().setNameFormat("Pipeline-Scheduled-%d").build());
        }
    });

    /**
     * A random UUID; reset() does not touch it, only resetAbpSessionId does.
     */
    private final ResettableSupplier<String> abpSessionIdSupplier = new ResettableSupplier<>(new Supplier<String>() {
        @Override
        public String get() {
            return UUID.randomUUID().toString();
        }
    });

    /**
     * On unless the property parses as false-like.
     */
    private final ResettableSupplier<Boolean> isLogsForwardingEnabledSupplier = new ResettableSupplier<>(new Supplier<Boolean>() {
        @Override
        public Boolean get() {
            return BooleanUtils.isNotFalse(BooleanUtils.toBooleanObject(System.getProperty(PROPERTY_FLAG_ENABLE_LOGS_FORWARDING)));
        }
    });

    /**
     * Unlike the other flags, only the exact text true in any case enables this; yes or on leave
     * it off.
     */
    private final ResettableSupplier<Boolean> isJvmHeapTotalToXmxEnabledSupplier = new ResettableSupplier<>(new Supplier<Boolean>() {
        @Override
        public Boolean get() {
            String val = System.getProperty(PROPERTY_FLAG_ENABLE_JVM_HEAP_TOTAL_TO_XMX);
            return "true".equalsIgnoreCase(val);
        }
    });

    /**
     * One-shot signals: reset() and resetApiCountryMetricPipeline raise them, and each shouldReset
     * method lowers one with compareAndSet, so only the first caller after a raise sees true.
     */
    private final AtomicBoolean needApiMetricsPipelineReset = new AtomicBoolean();
    private final AtomicBoolean needCustomMetricsPipelineReset = new AtomicBoolean();
    private final AtomicBoolean isShutdownRequested = new AtomicBoolean(false);
    /**
     * Plain flag; nothing in this class reads it besides isShutdownRequested.
     */
    public void setShutdownRequested(boolean shutdownRequested) { this.isShutdownRequested.set(shutdownRequested); }
    public boolean isShutdownRequested() { return this.isShutdownRequested.get(); }
    /**
     * Stays 0 until setMuleMajorVersion is called; logConfiguration logs the header injection flag
     * only when it is 3.
     */
    private int muleMajorVersion;

    /**
     * Per-app properties, keyed by app name, that getVisualizerProperties reads before the global
     * system properties.
     */
    private final Map<String, Properties> appSpecificProperties = new HashMap<>();
    /**
     * Concurrent set keyed by overrideAppId, so when an override id exists every app id passed in
     * maps to that same entry.
     */
    private final Set<String> deployedApps = Sets.newConcurrentHashSet();

    /**
     * Returns null when no org id source was found; otherwise CLOUDHUB, HYBRID or RTF according to
     * which source supplied it.
     */
    @Nullable
    public DeploymentType getDeploymentType() {
        // Ensure orgId has been calculated
        getOrgId();
        return deploymentType;
    }

    /**
     * Only replaces the reference: cached fields such as orgId or metricLog that were already
     * filled are not recomputed from the new config.
     */
    public void setRuntimeConfig(@Nullable RuntimeConfig runtimeConfig) {
        this.runtimeConfig = runtimeConfig;
    }

    /**
     * Merges the given properties into those already stored for the app. Null properties are ignored.
     */
    public void  addAppSpecificProperties(String appName, @Nullable Properties properties) {
        // A new Properties object replaces the stored one, with incoming keys winning. Example:
        // stored {a=1} merged with {a=2, b=3} gives {a=2, b=3}; a null argument leaves the stored
        // entry unchanged.
        if (properties != null) {
            Properties existingProps = appSpecificProperties.get(appName);
            if (existingProps == null) {
                existingProps = new Properties();
            }

            Properties merged = new Properties();
            merged.putAll(existingProps);
            merged.putAll(properties);

            appSpecificProperties.put(appName, merged);
        }
    }

    public void removeAppSpecificProperties(String appName) {
        appSpecificProperties.remove(appName);
    }

    @Nullable
    public RuntimeConfig getRuntimeConfig() {
        return runtimeConfig;
    }

    /**
     * Sources are tried in order: the CLOUDHUB org property, the hybrid org property, the runtime
     * config id, then the ORG_ID environment variable, and the first found also fixes
     * deploymentType. A hybrid org id from the config counts as HYBRID, and nothing is cached
     * until some source answers.
     */
    @Nullable
    public String getOrgId() {
        if (orgId == null) {
            // CH
            orgId = System.getProperty(PROPERTY_CLOUDHUB_ORG_ID);
            if (orgId != null) {
                deploymentType = DeploymentType.CLOUDHUB;
            } else {
                // Hybrid
                orgId = System.getProperty(PROPERTY_HYBRID_ORG_ID);
                if (orgId == null) {
                    RuntimeId id = getId();
                    orgId = id != null ? id.getOrgId() : null;
                }
                if (orgId != null) {
                    deploymentType = DeploymentType.HYBRID;
                } else {
                    // RTF
                    orgId = System.getenv(RTF_ORG_ID_ENV_VAR);
                    if (orgId != null) {
                        deploymentType = DeploymentType.RTF;
                    }
                }
            }
        }
        return orgId;
    }

    /**
     * Order: the master.organization.id property, MASTER_ORG_ID, ROOT_ORG_ID, then the runtime
     * config id; a null result is retried on the next call.
     */
    @Nullable
    public String getMasterOrgId() {
        if (masterOrgId == null) {
            masterOrgId = System.getProperty("master.organization.id");
            if (masterOrgId == null) {
                // RTF
                masterOrgId = System.getenv(RTF_MASTER_ORG_ID_ENV_VAR);
            }
            if (masterOrgId == null) {
                // RTF
                masterOrgId = System.getenv(RTF_ROOT_ORG_ID_ENV_VAR);
            }
            if (masterOrgId == null) {
                RuntimeId id = getId();
                if (id != null) {
                    masterOrgId = id.getMasterOrgId();
                }
            }
        }
        return masterOrgId;
    }

    /**
     * Order: the environment.id property, the runtime config id, then ENV_ID; the first non-null
     * value is cached.
     */
    @Nullable
    public String getEnvId() {
        if (envId == null) {
            // CH
            envId = System.getProperty(PROPERTY_ENV_ID);
            if (envId == null) {
                // Hybrid
                RuntimeId id = getId();
                if (id != null) {
                    envId = id.getEnvId();
                }
            }
            if (envId == null) {
                // RTF
                envId = System.getenv(RTF_ENV_ID_ENV_VAR);
            }
        }
        return envId;
    }

    /**
     * The config flag is cached as true or false text, while the ENV_ID-style fallback is re-read
     * on every call while still null. The match is exact: TRUE or yes give f, and only a missing
     * value or true give t.
     */
    @Nullable
    public String isProduction() {
        if (isProduction == null) {
            // Hybrid
            RuntimeId id = getId();
            if (id != null) {
                isProduction = id.isProduction()!= null ? id.isProduction().toString() : null;
            }
        }
        if (isProduction == null) {
            // RTF
            isProduction = System.getenv(RTF_IS_PRODUCTION_VAR);
        }

        // isProduction defaults to true if unknown, false for any value other than "true"
        return isProduction == null || isProduction.equals("true") ? "t" : "f";
    }

    /**
     * The environment.type property first, then the runtime config id; not cached while both are
     * null.
     */
    @Nullable
    String getEnvType() {
        if (envType == null) {
            // CH
            envType = System.getProperty("environment.type");
            if (envType == null) {
                // Hybrid
                RuntimeId id = getId();
                if (id != null) {
                    envType = id.getEnvType();
                }
            }
        }
        return envType;
    }

    /**
     * Order: the hybrid server id property, runtime.id, worker.id with the worker- prefix, a
     * non-empty runtime config id, the first line of am/config/server.id, and finally POD_NAME.
     * Example: with only worker.id=7 set, the result is worker-7.
     */
    @Nullable
    public String getRuntimeId() {
        if (runtimeId == null) {
            // Hybrid
            String hybridServerName = System.getProperty(PROPERTY_HYBRID_SVR_ID);
            if (hybridServerName != null) {
                runtimeId = hybridServerName;
            } else {
                String rtId = System.getProperty("runtime.id");
                if (rtId != null) {
                    runtimeId = rtId;
                } else {
                    // CH
                    String workerId = System.getProperty("worker.id");
                    if (workerId != null) {
                        runtimeId = WORKER_PREFIX + workerId;
                    } else {
                        RuntimeId id = getId();
                        if (id != null && StringUtils.isNotEmpty(id.getRuntimeId())) {
                            runtimeId = id.getRuntimeId();
                        } else {
                            // Onprem
                            runtimeId = readFirstLine(getAmConfigPath().resolve("server.id"));
                        }
                    }
                }
            }
            if (runtimeId == null) {
                // RTF
                runtimeId = System.getenv(RTF_POD_NAME_ENV_VAR);
            }
        }
        return runtimeId;
    }

    /**
     * Re-reads am/config/proxy.url on each call while the file is missing or empty, because only a
     * non-null first line is cached.
     */
    @Nullable
    String getProxyUrl() {
        if (proxyUrl == null) {
            // Onprem
            proxyUrl = readFirstLine(getAmConfigPath().resolve("proxy.url"));
        }
        return proxyUrl;
    }

    /**
     * The server.name property first, then the runtime config id's server name.
     */
    @Nullable
    String getServerName() {
        if (serverName == null) {
            String name = System.getProperty("server.name");
            if (name != null) {
                serverName = name;
            } else {
                RuntimeId id = getId();
                // Hybrid
                if (id != null) {
                    serverName = id.getServerName();
                }
            }
        }
        return serverName;
    }

    /**
     * The cluster.id property wins; otherwise a config cluster id is used when present. Without it
     * the order is TARGET_ID, RTF_ID, the application.id property, and lastly getRuntimeId, so an
     * on-prem runtime uses its runtime id as cluster id.
     */
    @Nullable
    public String getClusterId() {
        if (clusterId == null) {
            String cid = System.getProperty("cluster.id");
            if (cid != null) {
                clusterId = cid;
            } else {
                // Hybrid
                RuntimeId id = getId();
                if (id == null || id.getClusterId() == null) {
                    // RTF
                    clusterId = System.getenv(RTF_TARGET_ID_ENV_VAR);
                    if (clusterId == null) {
                        // RTF
                        clusterId = System.getenv(RTF_RTF_ID_ENV_VAR);
                    }
                    if (clusterId == null) {
                        // APPSAGENT
                        String val = System.getProperty(APP_ID_PROPERTY);
                        if (val != null) {
                            clusterId = val;
                        } else {
                            // OnPrem
                            clusterId = getRuntimeId();
                        }
                    }
                } else {
                    clusterId = id.getClusterId();
                }
            }
        }

        return clusterId;
    }

    /**
     * Null-guarded access to the RuntimeConfig id section, used by every identity lookup above.
     */
    @Nullable
    private RuntimeId getId() {
        return runtimeConfig != null ? runtimeConfig.getId() : null;
    }

    @Nullable
    private ApiMetrics getApiMetrics() {
        return runtimeConfig != null ? runtimeConfig.getApiMetrics() : null;
    }

    /**
     * These four helpers treat a missing ApiMetrics section or a null flag as false, so only an
     * explicit true enables a metric from config.
     */
    private boolean getRawApiMetricEnabled() {
        ApiMetrics apiMetrics = getApiMetrics();
        return apiMetrics != null && BooleanUtils.isTrue(apiMetrics.getRawApiMetricEnabled());
    }

    private boolean getApiClientIpMetricEnabled() {
        ApiMetrics apiMetrics = getApiMetrics();
        return apiMetrics != null && BooleanUtils.isTrue(apiMetrics.getClientIpMetricEnabled());
    }

    private boolean getApiPathMetricEnabled() {
        ApiMetrics apiMetrics = getApiMetrics();
        return apiMetrics != null && BooleanUtils.isTrue(apiMetrics.getPathMetricEnabled());
    }

    private boolean getApiCountryMetricEnabled() {
        ApiMetrics apiMetrics = getApiMetrics();
        return apiMetrics != null && BooleanUtils.isTrue(apiMetrics.getCountryMetricEnabled());
    }

    /**
     * A null RuntimeConfig or null apps agent flag counts as disabled.
     */
    private boolean isAppsAgentEnabled() {
        return runtimeConfig != null && runtimeConfig.getAppsAgentEnabled() != null && runtimeConfig.getAppsAgentEnabled();
    }

    /**
     * No download URL makes isCountryDbCurrent accept whatever matching file is stored.
     */
    @Nullable
    public String getCountryDbDownloadUrl() {
        ApiMetrics apiMetrics = getApiMetrics();
        return apiMetrics != null ? apiMetrics.getCountryDbDownloadUrl() : null;
    }

    @Nullable
    public String getCountryDbChecksum() {
        ApiMetrics apiMetrics = getApiMetrics();
        return apiMetrics != null ? apiMetrics.getCountryDbChecksum() : null;
    }

    /**
     * NODE_NAME is read on the first call only; later calls return the cached value, even when it
     * is null.
     */
    @Nullable
    public String getServerId() {
        if (!isServerIdSet) {
            isServerIdSet = true;
            // RTF
            serverId = System.getenv(RTF_NODE_NAME_ENV_VAR);
        }
        return serverId;
    }

    /**
     * Falls back from the worker.publicIP property to the local host name, and to unknown when
     * that lookup fails; computed once.
     */
    @Nullable
    public String getPublicIP() {
        if (!isPublicIPSet) {
            isPublicIPSet = true;
            publicIP = System.getProperty("worker.publicIP");
            if (publicIP == null) {
                try {
                    publicIP = InetAddress.getLocalHost().getHostName();
                } catch (UnknownHostException e) {
                    publicIP = "unknown";
                }
            }
        }
        return publicIP;
    }

    /**
     * Once an override is found it is cached and returned for every argument. On CLOUDHUB it is
     * the fullDomain property, otherwise MULE_APP_NAME; with neither, the argument is returned as
     * is and nothing is cached.
     */
    @Nullable
    public String  overrideAppId(@Nullable String originalAppId) {
        if (this.appId != null) {
            return this.appId;
        }

        // CH
        if (System.getProperty(PROPERTY_CLOUDHUB_ORG_ID) != null) {
            this.appId = System.getProperty("fullDomain");
        }

        if (this.appId == null) {
            // RTF
            this.appId = System.getenv(RTF_MULE_APP_NAME_ENV_VAR);
        }

        // AppsAgent or OnPrem
        return this.appId != null ? this.appId : originalAppId;
    }

    /**
     * Read from the environment on every call; null outside RTF.
     */
    public String getRtfAppName() {
        return System.getenv(RTF_APP_NAME_ENV_VAR);
    }

    /**
     * With neither flag set on CLOUDHUB, only the config's apps agent flag decides. Otherwise the
     * enable flag must be unset or true in any case, the disable flag must not be true, and org,
     * env and runtime ids must all resolve. Example: enable=yes gives false, because only true
     * counts.
     */
    public boolean isEnabled() {
        String enabled = System.getProperty(PROPERTY_FLAG_ENABLE_AGENT);
        String disabled = System.getProperty(PROPERTY_FLAG_DISABLE_AGENT);

        // Only enable agent for CloudHub when agent properties aren't set
        if ((enabled == null && disabled == null) && getDeploymentType() == DeploymentType.CLOUDHUB) {
            return isAppsAgentEnabled();
        }

        if ((enabled == null || "true".equalsIgnoreCase(enabled)) && !"true".equalsIgnoreCase(disabled)) {
            return getOrgId() != null && getEnvId() != null && getRuntimeId() != null;
        } else {
            return false;
        }
    }

    /**
     * These getters fall back to fixed defaults when runtimeConfig or its value is null: prebuffer
     * 10000, combiner 1000, aggregation interval 60000 ms, top N 100, other value "other".
     */
    public int getPrebufferMaxSize() {
        return (runtimeConfig == null || runtimeConfig.getPrebufferMaxSize() == null) ? 10000 : runtimeConfig.getPrebufferMaxSize();
    }

    public int getCombinerMaxSize() {
        return (runtimeConfig == null || runtimeConfig.getCombinerMaxSize() == null) ? 1000 : runtimeConfig.getCombinerMaxSize();
    }

    public int getAggregationTimeInterval() {
        return (runtimeConfig == null || runtimeConfig.getAggregationTimeInterval() == null) ? 60000 : runtimeConfig.getAggregationTimeInterval();
    }

    public int getAggregationTopN() {
        return (runtimeConfig == null || runtimeConfig.getAggregationTopN() == null) ? 100 : runtimeConfig.getAggregationTopN();
    }

    public String getOtherValue() {
        return (runtimeConfig == null || runtimeConfig.getOtherValue() == null) ? "other" : runtimeConfig.getOtherValue();
    }

    /**
     * The app's properties are copied first and the global ones second; since HashMap.put
     * replaces, a global property with the same derived key overrides the app-specific one.
     */
    public Map<String, String> getVisualizerProperties(String appName) {
        final Map<String, String> result = new HashMap<>();

        // App specific properties first, then global properties
        Properties appProperties = this.appSpecificProperties.get(appName);
        extractProperties(appProperties, result);

        Properties globalProperties = System.getProperties();
        extractProperties(globalProperties, result);

        return result;
    }

    /**
     * Walks every property name, including defaults reached through propertyNames, and keeps those
     * that start with the namespace and contain it only once.
     */
    private void extractProperties(@Nullable Properties props, Map<String, String> result) {
        if (props != null) {
            Enumeration<String> propertyNames = (Enumeration<String>) props.propertyNames();
            while (propertyNames.hasMoreElements()) {
                String propertyName = propertyNames.nextElement();
                // split takes a regular expression, so the namespace's dots match any character. A
                // name equal to the namespace splits into no parts and is skipped; one with the
                // namespace twice gives three parts and is skipped too.
                if (propertyName.startsWith(Configuration.VISUALIZER_PROPERTY_NAMESPACE) && propertyName.split(Configuration.VISUALIZER_PROPERTY_NAMESPACE).length == 2) {
                    result.put(
                            VISUALIZER_PROPERTY_PREFIX + propertyName.split(VISUALIZER_PROPERTY_NAMESPACE)[1].toLowerCase(),
                            props.getProperty(propertyName)
                    );
                }
            }
        }
    }

    /**
     * MD5 over the override app id's org, env, runtime and app id in that order; null when any of
     * the four is missing, including a null appId with no override.
     */
    @Nullable
    public String generateWorkerHash(String appId) {
        String overrideAppId = overrideAppId(appId);
        String orgId = getOrgId();
        String envId = getEnvId();
        String runtimeId = getRuntimeId();
        if (orgId == null || envId == null || runtimeId == null || overrideAppId == null) {
            return null;
        }
        return generateHash("MD5", orgId, envId, runtimeId, overrideAppId);
    }

    /**
     * Feeds each element's bytes into one digest in order and hex-encodes the result; an algorithm
     * other than MD5 or SHA-256 in any case, or any exception, is logged and gives null.
     */
    @Nullable
    String generateHash(String algorithm, String... elementsToHash) {
        try {
            Digest digest;

            switch (algorithm.toUpperCase()) {
                case "MD5":
                    digest = new MD5Digest();
                    break;
                case "SHA-256":
                    digest = new SHA256Digest();
                    break;
                default:
                    LOGGER.error("Unsupported hash algorithm: {}", algorithm);
                    return null;
            }

            for (String element : elementsToHash) {
                byte[] bytes = element.getBytes();
                digest.update(bytes, 0, bytes.length);
            }

            // The buffer is sized by the digest: 16 bytes for MD5 and 32 for SHA-256, so 32 or 64
            // hex characters.
            byte[] hash = new byte[digest.getDigestSize()];
            digest.doFinal(hash, 0);
            return printHexBinary(hash);
        } catch (Exception e) {
            LOGGER.error("Failed to produce a hash", e);
            return null;
        }
    }

    /**
     * Masking after the shift undoes sign extension. Example: byte 0xAB is -85; -85 >> 4 is -6,
     * and -6 & 15 is 10, giving A; -85 & 15 is 11, giving B, so the output is AB.
     */
    private String printHexBinary(byte[] data) {
        StringBuilder r = new StringBuilder(data.length * 2);

        for (byte b : data) {
            r.append(hexCode[b >> 4 & 15]);
            r.append(hexCode[b & 15]);
        }

        return r.toString();
    }

    /**
     * Computed on the first call only: an MD5 of the application id, file content digest and
     * runtime properties digest properties when all three are set, else null for the life of the
     * instance.
     */
    @Nullable
    public String getDeploymentHash() {
        if (isDeploymentHashSet) {
            return deploymentHash;
        }
        isDeploymentHashSet = true;

        String applicationId = System.getProperty(Configuration.APP_ID_PROPERTY);
        String applicationFileContentDigest = System.getProperty("application.file.content.digest");
        String applicationRuntimeProperties = System.getProperty("application.runtime.properties.digest");
        if (applicationId != null && applicationFileContentDigest != null && applicationRuntimeProperties != null) {
            deploymentHash = generateHash("MD5", applicationId, applicationFileContentDigest, applicationRuntimeProperties);
        }
        return deploymentHash;
    }

    Path getAmConfigPath() {
        return amConfigPathSupplier.get();
    }

    Path getAmHomePath() {
        return amHomePathSupplier.get();
    }

    Path getMuleLogsPath() {
        return muleLogsPathSupplier.get();
    }

    public Path getMuleHome() {
        return muleHomeSupplier.get();
    }

    /**
     * Each name and pattern getter passes the MetricLog value through getSafePath with its
     * matching default; size and count getters return the MetricLog text unchecked.
     */
    public String getMetricLogFileName() {
        return getSafePath(getMetricLog().getFileName(), Configuration.DEFAULT_METRIC_FILE_NAME);
    }

    public String getMetricLogFilePattern() {
        return getSafePath(getMetricLog().getFilePattern(), Configuration.DEFAULT_METRIC_FILE_PATTERN);
    }

    public String getMetricLogFileSize() {
        return getMetricLog().getFileSize();
    }

    public String getMetricLogMaxFiles() {
        return getMetricLog().getMaxFiles();
    }

    public String getMeterLogFileName() {
        return getSafePath(getMeterLog().getFileName(), Configuration.DEFAULT_METERING_FILE_NAME);
    }

    public String getMeterFilePattern() {
        return getSafePath(getMeterLog().getFilePattern(), Configuration.DEFAULT_METERING_FILE_PATTERN);
    }

    public String getMetricV2LogFileName() {
        return getSafePath(getMetricV2Log().getFileName(), Configuration.DEFAULT_METRIC_V2_FILE_NAME);
    }

    public String getMetricV2LogFilePattern() {
        return getSafePath(getMetricV2Log().getFilePattern(), Configuration.DEFAULT_METRIC_V2_FILE_PATTERN);
    }

    public String getMetricV2LogFileSize() {
        return getMetricV2Log().getFileSize();
    }

    public String getMetricV2LogMaxFiles() {
        return getMetricV2Log().getMaxFiles();
    }

    public String getMeterLogFileSize() {
        return getMeterLog().getFileSize();
    }

    public String getMeterLogMaxFiles() {
        return getMeterLog().getMaxFiles();
    }

    public String getCustomMetricLogFileName() {
        return getSafePath(getCustomMetricLog().getFileName(), Configuration.DEFAULT_CUSTOM_METRIC_FILE_NAME);
    }

    public String getCustomMetricLogFilePattern() {
        return getSafePath(getCustomMetricLog().getFilePattern(), Configuration.DEFAULT_CUSTOM_METRIC_FILE_PATTERN);
    }

    /**
     * line unless runtimeConfig supplies another value; shouldLogJsonCustomMetrics compares the
     * result with json exactly.
     */
    public String getCustomMetricsFormat() {
        String format = DEFAULT_CUSTOM_METRICS_FORMAT;
        if (runtimeConfig != null && runtimeConfig.getCustomMetricsFormat() != null) {
            format = runtimeConfig.getCustomMetricsFormat();
        }
        return format;
    }

    /**
     * Whether the agent origin property is set to a non-blank value.
     */
    private boolean isAgentOriginConfigured() {
        return StringUtils.isNotBlank(System.getProperty(PROPERTY_AGENT_ORIGIN));
    }

    /**
     * A non-blank agent origin forces JSON output whatever the configured format.
     */
    public boolean shouldLogJsonCustomMetrics() {
        return getCustomMetricsFormat().equals("json") || isAgentOriginConfigured();
    }

    public String getCustomMetricLogFileSize() {
        return getCustomMetricLog().getFileSize();
    }

    public String getCustomMetricLogMaxFiles() {
        return getCustomMetricLog().getMaxFiles();
    }

    public String getRawApiMetricLogFileName() {
        return getSafePath(getRawApiMetricLog().getFileName(), Configuration.DEFAULT_RAW_API_METRIC_FILE_NAME);
    }

    public String getRawApiMetricLogFilePattern() {
        return getSafePath(getRawApiMetricLog().getFilePattern(), Configuration.DEFAULT_RAW_API_METRIC_FILE_PATTERN);
    }

    public String getRawApiMetricLogFileSize() {
        return getRawApiMetricLog().getFileSize();
    }

    public String getRawApiMetricLogMaxFiles() {
        return getRawApiMetricLog().getMaxFiles();
    }

    /**
     * Calling any metric log getter before setRuntimeConfig fixes the defaults here for the life
     * of the instance, since the cache is filled once and never cleared.
     */
    public MetricLog getMetricLog() {
        if (metricLog == null) {
            metricLog = runtimeConfig != null && runtimeConfig.getMetricLog() != null ?
                    runtimeConfig.getMetricLog() :
                    new MetricLog(
                            Configuration.DEFAULT_METRIC_FILE_NAME,
                            Configuration.DEFAULT_METRIC_FILE_PATTERN,
                            Configuration.DEFAULT_MAX_FILE_SIZE,
                            Configuration.DEFAULT_MAX_NUM_FILES
                    );
        }
        return metricLog;
    }

    public MetricLog getMetricV2Log() {
        if (metricV2Log == null) {
            metricV2Log = runtimeConfig != null && runtimeConfig.getMetricV2Log() != null ?
                    runtimeConfig.getMetricV2Log() :
                    new MetricLog(
                            Configuration.DEFAULT_METRIC_V2_FILE_NAME,
                            Configuration.DEFAULT_METRIC_V2_FILE_PATTERN,
                            Configuration.DEFAULT_MAX_FILE_SIZE,
                            Configuration.DEFAULT_MAX_NUM_FILES
                    );
        }
        return metricV2Log;
    }

    /**
     * Same lazy caching as getMetricLog, but the defaults use the smaller core pricing file size
     * and larger file count.
     */
    public MetricLog getMeterLog() {
        if (meterLog == null) {
            meterLog = runtimeConfig != null && runtimeConfig.getMeterLog() != null ?
                    runtimeConfig.getMeterLog() :
                    new MetricLog(
                            DEFAULT_METERING_FILE_NAME,
                            DEFAULT_METERING_FILE_PATTERN,
                            DEFAULT_MAX_FILE_SIZE_FOR_CORE_PRICING,
                            DEFAULT_MAX_NUM_FILES_FOR_CORE_PRICING
                    );
        }
        return meterLog;
    }

    public MetricLog getCustomMetricLog() {
        if (customMetricLog == null) {
            customMetricLog = runtimeConfig != null && runtimeConfig.getCustomMetricLog() != null ?
                    runtimeConfig.getCustomMetricLog() :
                    new MetricLog(
                            Configuration.DEFAULT_CUSTOM_METRIC_FILE_NAME,
                            Configuration.DEFAULT_CUSTOM_METRIC_FILE_PATTERN,
                            CUSTOM_METRICS_MAX_FILE_SIZE,
                            Configuration.DEFAULT_MAX_NUM_FILES
                    );
        }
        return customMetricLog;
    }

    /**
     * Unlike the other logs, the raw API log settings come from the ApiMetrics section, with a 5
     * MB default file size.
     */
    public MetricLog getRawApiMetricLog() {
        if (rawApiMetricLog == null) {
            ApiMetrics apiMetrics = getApiMetrics();
            rawApiMetricLog = apiMetrics != null && apiMetrics.getRawApiMetricLog() != null ?
                    apiMetrics.getRawApiMetricLog() :
                    new MetricLog(
                            Configuration.DEFAULT_RAW_API_METRIC_FILE_NAME,
                            Configuration.DEFAULT_RAW_API_METRIC_FILE_PATTERN,
                            RAW_API_METRICS_MAX_FILE_SIZE,
                            Configuration.DEFAULT_MAX_NUM_FILES
                    );
        }
        return rawApiMetricLog;
    }

    /**
     * Resolves the value under the logs directory, normalizes away dot segments and keeps it only
     * if it still lies there. Example: ../x.log or an absolute /tmp/a.log leaves the directory, so
     * a warning is logged and the default name under logs is returned.
     */
    private String getSafePath(String configuredValue, String defaultValue) {
        Path path = getMuleLogsPath().resolve(configuredValue).normalize();

        if (path.startsWith(getMuleLogsPath())) {
            return path.toString();
        }

        LOGGER.warn("Illegal configured value: " + configuredValue);

        return getMuleLogsPath().resolve(defaultValue).toString();
    }

    public boolean isHeaderInjectionEnabled() {
        return isHeaderInjectionEnabledSupplier.get();
    }

    /**
     * Tells callers whether the header injection flag was given explicitly, as opposed to
     * defaulting to enabled.
     */
    public boolean isHeaderInjectionPropertySet() {
        return System.getProperty(PROPERTY_FLAG_DISABLE_HEADER_INJECTION) != null;
    }

    public ApiMetricsLevel getApiMetricsLevel() {
        return apiMetricsLevelSupplier.get();
    }

    public boolean isRawApiMetricEnabled() {
        return isRawApiMetricEnabledSupplier.get();
    }

    public boolean isCustomMetricEnabled() {
        return isCustomMetricEnabledSupplier.get();
    }

    public boolean isApiCountryMetricEnabled() {
        return isApiCountryMetricEnabledSupplier.get();
    }

    public Path getCountryDbPath() {
        return countryDbPathSupplier.get();
    }

    /**
     * Returns just the file name of the first matching entry in the order the directory stream
     * yields; an I/O error is logged and gives null, as does an empty directory.
     */
    @Nullable
    public String getExistingCountryDbFilename() {
        try {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(getCountryDbPath(), new DirectoryStream.Filter<Path>() {
                @Override
                public boolean accept(Path entry) {
                    return LOCATION_DB_MATCHER.matches(entry);
                }
            })) {
                Iterator<Path> iterator = stream.iterator();
                if (iterator.hasNext()) {
                    return iterator.next().getFileName().toString();
                }
            }
        } catch (IOException e) {
            LOGGER.error("Failed to read country directory", e);
        }
        return null;
    }

    /**
     * Compares names without their last extension: the stored zip's name against the URL's final
     * path segment. Example: a stored N.zip matches a URL ending in /N.zip and fails one ending in
     * /M.zip; no stored file always gives false.
     */
    public boolean isCountryDbCurrent() {
        String existingCountryDbFilename = getExistingCountryDbFilename();
        if (existingCountryDbFilename != null) {
            String downloadUrl = getCountryDbDownloadUrl();
            if (downloadUrl == null) {
                // Without a download URL the existing file is treated as current
                return true;
            }

            // Compare the file names without their last extension
            return StringUtils.substringBeforeLast(existingCountryDbFilename, ".")
                    .equals(StringUtils.substringBeforeLast(StringUtils.substringAfterLast(downloadUrl, "/"), "."));
        }
        return false;
    }

    public Path getMuleAgentYmlPath() {
        return muleAgentYmlPathSupplier.get();
    }

    public boolean isApiClientIpMetricEnabled() {
        return isApiClientIpMetricEnabledSupplier.get();
    }

    public int getApiMetricsClientIpSamplingSize() {
        return apiMetricsClientIpSamplingSizeSupplier.get();
    }

    public boolean isApiPathMetricEnabled() {
        return isApiPathMetricEnabledSupplier.get();
    }

    public int getApiMetricsPathSamplingSize() {
        return apiMetricsPathSamplingSizeSupplier.get();
    }

    public int getApiMetricsCountrySamplingSize() {
        return apiMetricsCountrySamplingSizeSupplier.get();
    }

    /**
     * Both come from the jar manifest's implementation title and version, and are null when the
     * class is not loaded from a jar that declares them.
     */
    public String getCollectorName() {
        return this.getClass().getPackage().getImplementationTitle();
    }

    public String getCollectorVersion() {
        return this.getClass().getPackage().getImplementationVersion();
    }

    public Set<String> getPreservedEndpointTokens() {
        return preservedEndpointTokensSupplier.get();
    }

    public Set<String> getEndpointNormalizerPatterns() {
        return endpointNormalizerPatternsSupplier.get();
    }

    public boolean isRamlBasedEndpointNormalizationEnabled() {
        return isRamlBasedEndpointNormalizationEnabledSupplier.get();
    }

    public boolean isPayloadMetricEnabled() {
        return isPayloadMetricEnabledSupplier.get();
    }

    public int getPayloadMetricCollectionInterval() {
        return payloadMetricFrequencySupplier.get();
    }

    /**
     * Shares the aggregation interval, so it also defaults to 60000 ms.
     */
    public int getMuleMetricCollectionInterval() {
        return getAggregationTimeInterval();
    }

    public HashSet<String> getPayloadMetricWhitelist() {
        return payloadMetricWhitelistSupplier.get();
    }

    public HashSet<String> getPayloadMetricBlacklist() {
        return payloadMetricBlacklistSupplier.get();
    }

    public boolean isMuleStatsEnabled() {
        return isMuleStatsEnabledSupplier.get();
    }

    /**
     * Returns the memoizing supplier itself, so the executor is only created when a caller first
     * calls get.
     */
    public Supplier<ScheduledExecutorService> getScheduledExecutorService() {
        return scheduledExecSupplier;
    }

    public boolean isLogsForwardingEnabled() {
        return isLogsForwardingEnabledSupplier.get();
    }

    public boolean isJvmHeapTotalToXmxEnabled() {
        return isJvmHeapTotalToXmxEnabledSupplier.get();
    }

    /**
     * Calling this triggers the lazy lookups it logs, so before setRuntimeConfig it fixes the
     * metric log settings and may leave the deployment type null.
     */
    public void logConfiguration() {
        LOGGER.info("Mode: {}", getDeploymentType());
        LOGGER.info("Premium tier: {}", isPremiumTier());
        LOGGER.info("Producer Name: {}", getCollectorName());
        LOGGER.info("Producer Version: {}", getCollectorVersion());
        LOGGER.info("Prebuffer max size: {}", getPrebufferMaxSize());
        LOGGER.info("Combiner max size: {}", getCombinerMaxSize());
        LOGGER.info("Aggregation time interval: {} ms", getAggregationTimeInterval());
        LOGGER.info("Aggregation Top N: {}", getAggregationTopN());
        LOGGER.info("Metric log file name: {} pattern: {} max size: {} max files: {}", getMetricLogFileName(), getMetricLogFilePattern(), getMetricLogFileSize(), getMetricLogMaxFiles());
        LOGGER.info("Metric V2 log file name: {} pattern: {} max size: {} max files: {}", getMetricV2LogFileName(), getMetricV2LogFilePattern(), getMetricV2LogFileSize(), getMetricV2LogMaxFiles());
        LOGGER.info("Meter log file name: {} pattern: {} max size: {} max files: {}", getMeterLogFileName(), getMeterFilePattern(), getMeterLogFileSize(), getMeterLogMaxFiles());
        LOGGER.info("Raw API Metric log file name: {} pattern: {} max size: {} max files: {}", getRawApiMetricLogFileName(), getRawApiMetricLogFilePattern(), getRawApiMetricLogFileSize(), getRawApiMetricLogMaxFiles());
        if (muleMajorVersion == 3) {
            // Header injection doesn't apply to 4.x
            LOGGER.info("Header Injection Enabled: {}", isHeaderInjectionEnabled());
        }
        LOGGER.info("API Metrics Level: {}", getApiMetricsLevel());
        LOGGER.info("Raw API Metrics Enabled: {}", isRawApiMetricEnabled());
        LOGGER.info("Thread Pool Size: {}", getThreadPoolSize());
        LOGGER.info("Preserved Endpoint Tokens: {}", getPreservedEndpointTokens());
        LOGGER.info("RAML-based Endpoint Normalization Enabled: {}", isRamlBasedEndpointNormalizationEnabled());
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Only a change from running to stopped triggers reset(); setting false twice, or starting,
     * does not.
     */
    public void setRunning(boolean isRunning) {
        if (this.isRunning && !isRunning) {
            reset();
        }
        this.isRunning = isRunning;
    }

    /**
     * Drops runtimeConfig and resets every listed supplier, then raises both pipeline flags so the
     * api metrics and custom metrics pipelines are rebuilt. Cached identity fields, MetricLog
     * objects, app properties and the session id are left as they are.
     */
    void reset() {
        LOGGER.debug("Reset");
        runtimeConfig = null;
        isHeaderInjectionEnabledSupplier.reset();
        apiMetricsLevelSupplier.reset();
        isRawApiMetricEnabledSupplier.reset();
        isCustomMetricEnabledSupplier.reset();
        isPremiumTierSupplier.reset();
        isApiClientIpMetricEnabledSupplier.reset();
        apiMetricsClientIpSamplingSizeSupplier.reset();
        isApiPathMetricEnabledSupplier.reset();
        apiMetricsPathSamplingSizeSupplier.reset();
        isApiCountryMetricEnabledSupplier.reset();
        apiMetricsCountrySamplingSizeSupplier.reset();
        needApiMetricsPipelineReset.set(true);
        needCustomMetricsPipelineReset.set(true);
        preservedEndpointTokensSupplier.reset();
        isRamlBasedEndpointNormalizationEnabledSupplier.reset();
        isPayloadMetricEnabledSupplier.reset();
        payloadMetricFrequencySupplier.reset();
        payloadMetricWhitelistSupplier.reset();
        payloadMetricBlacklistSupplier.reset();
        isMuleStatsEnabledSupplier.reset();
        isCorePricingMeteringEnabledSupplier.reset();
        isCorePricingBillingEnabledSupplier.reset();
        endpointNormalizerPatternsSupplier.reset();
        isJvmHeapTotalToXmxEnabledSupplier.reset();
    }

    /**
     * True only for the first caller after a reset, since compareAndSet lowers the flag in the
     * same step.
     */
    public boolean shouldResetCustomMetricsPipeline() {
        return needCustomMetricsPipelineReset.compareAndSet(true, false);
    }

    /**
     * Used when the country database changes: resets only the country metric flag and asks the api
     * metrics pipeline to rebuild.
     */
    public void resetApiCountryMetricPipeline() {
        isApiCountryMetricEnabledSupplier.reset();
        needApiMetricsPipelineReset.set(true);
    }

    public boolean shouldResetApiMetricsPipeline() {
        return needApiMetricsPipelineReset.compareAndSet(true, false);
    }

    public boolean isAgentStarted() {
        return isAgentStarted;
    }

    public void setAgentStarted(boolean agentStarted) {
        this.isAgentStarted = agentStarted;
    }

    /**
     * Returns null when the file is missing, empty or unreadable; read failures are logged rather
     * than thrown.
     */
    @Nullable
    private static String readFirstLine(Path path) {
        if (path.toFile().exists()) {
            try {
                List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
                if (lines.isEmpty()) {
                    return null;
                } else {
                    return lines.get(0);
                }
            } catch (IOException e) {
                LOGGER.error("Failed to read file: " + path, e);
            }
        }
        return null;
    }

    /**
     * Creates the directory and any missing parents through commons-io; any failure is logged and
     * swallowed.
     */
    static void forceMkdir(Path path) {
        try {
            FileUtils.forceMkdir(path.toFile());
        } catch (Exception e) {
            LOGGER.error("Could not ensure directory " + path, e);
        }
    }

    public int getMuleMajorVersion() {
        return muleMajorVersion;
    }

    public void setMuleMajorVersion(int muleMajorVersion) {
        this.muleMajorVersion = muleMajorVersion;
    }

    /**
     * All three methods key the set by overrideAppId, so deploy, undeploy and lookup agree on the
     * same id form.
     */
    public void setAppDeployed(String appId) {
        deployedApps.add(overrideAppId(appId));
    }

    public void setAppUndeployed(String appId) {
        deployedApps.remove(overrideAppId(appId));
    }

    public boolean isAppDeployed(String appId) {
        return deployedApps.contains(overrideAppId(appId));
    }

    public boolean isPremiumTier() {
        return isPremiumTierSupplier.get();
    }

    /**
     * A quarter of the available processors, at least 1: 8 processors give 2, 2 processors give 1.
     */
    public int getThreadPoolSize() {
        return Math.max(1, Runtime.getRuntime().availableProcessors() / 4);
    }

    public String getAbpSessionId() {
        return abpSessionIdSupplier.get();
    }

    public boolean isCorePricingEnabled() {
        return getDeploymentType() == DeploymentType.CLOUDHUB || getDeploymentType() == DeploymentType.RTF;
    }

    /**
     * CLOUDHUB uses the application.id property and RTF the DEPLOYMENT_ID variable; otherwise, or
     * when the value is missing, the result is an empty string.
     */
    public String getCorePricingAssetId() {
        // DeploymentId only available for CH and RTF
        if (getDeploymentType() == DeploymentType.CLOUDHUB && System.getProperty(APP_ID_PROPERTY) != null) {
            return System.getProperty(APP_ID_PROPERTY);
        } else if (getDeploymentType() == DeploymentType.RTF && System.getenv(RTF_DEPLOYMENT_ID_ENV_VAR) != null) {
            return System.getenv(RTF_DEPLOYMENT_ID_ENV_VAR);
        }

        return "";
    }

    public void resetAbpSessionId() {
        abpSessionIdSupplier.reset();
    }

    /**
     * On CLOUDHUB the metering property from the dump file, and on RTF the environment variable,
     * disable metering only when false-like; missing or unrecognised values count as enabled, and
     * other deployment types are always off.
     */
    private final ResettableSupplier<Boolean> isCorePricingMeteringEnabledSupplier = new ResettableSupplier<>(new Supplier<Boolean>() {
        @Override
        public Boolean get() {

            if (getDeploymentType() == DeploymentType.CLOUDHUB) {
                return BooleanUtils.toBooleanObject(getCH1DumpProp(PROPERTY_FLAG_METERING_ENABLED)) != Boolean.FALSE;
            } else if (getDeploymentType() == DeploymentType.RTF) {
                return BooleanUtils.toBooleanObject(getEnvVar(RTF_METERING_ENABLED_ENV_VAR)) != Boolean.FALSE;
            }

            return false;
        }
    });

    public boolean isCorePricingMeteringEnabled() {
        return isCorePricingMeteringEnabledSupplier.get();
    }

    /**
     * The mirror of the metering rule, but stricter: billing is on only when the value parses as
     * true-like, so a missing dump file or variable leaves it off.
     */
    private final ResettableSupplier<Boolean> isCorePricingBillingEnabledSupplier = new ResettableSupplier<>(new Supplier<Boolean>() {
        @Override
        public Boolean get() {

            if (getDeploymentType() == DeploymentType.CLOUDHUB) {
                return BooleanUtils.toBooleanObject(getCH1DumpProp(PROPERTY_FLAG_BILLING_ENABLED)) == Boolean.TRUE;
            } else if (getDeploymentType() == DeploymentType.RTF) {
                return BooleanUtils.toBooleanObject(getEnvVar(RTF_BILLING_ENABLED_ENV_VAR)) == Boolean.TRUE;
            }

            return false;
        }
    });

    public boolean isCorePricingBillingEnabled() {
        return isCorePricingBillingEnabledSupplier.get();
    }

    /**
     * Thin wrapper around System.getenv used by the RTF branches of the core pricing suppliers.
     */
    @Nullable
    String getEnvVar(String name) {
        return System.getenv(name);
    }

    /**
     * Loads the whole dump file as Java properties on every call and returns one key, or null when
     * the file or key is missing.
     */
    @Nullable
    String getCH1DumpProp(String prop) {
        try (FileInputStream in = new FileInputStream(CH1_PROP_DUMP_FILE)) {
            Properties props = new Properties();
            props.load(in);
            return props.getProperty(prop);
        } catch (IOException e) {
            return null;
        }
    }
}
