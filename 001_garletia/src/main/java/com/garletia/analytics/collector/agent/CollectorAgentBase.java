/*
 * Switches a metrics collector agent on and off, runs its one-time startup, and starts or stops
 * per-application metric pipelines. enable(true) calls startCollector only once the agent has
 * started. startCollector copies the runtime version and config into the shared Configuration,
 * then runs internalInit at once for RTF or HYBRID deployments or when an org id is known.
 * Otherwise it parks internalInit in a OneTimeThreadExecutor that completeDelayedInitialization
 * triggers. internalInit always ends by marking the configuration running and releasing a latch
 * that awaitInitializationComplete waits on. Subclasses supply the start and stop hooks and the
 * per-app agent properties.
 */
package com.garletia.analytics.collector.agent;

import com.google.common.util.concurrent.Uninterruptibles;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.ConfigurationLevel;
import com.garletia.agent.configuration.Type;
import com.garletia.agent.services.Switcher;
import com.garletia.analytics.collector.abp.CorePricingStatsProvider;
import com.garletia.analytics.collector.abp.MuleStatsProvider;
import com.garletia.analytics.collector.config.AgentConfigurator;
import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.config.CountryDbDownloader;
import com.garletia.analytics.collector.config.DeploymentType;
import com.garletia.analytics.collector.config.OneTimeThreadExecutor;
import com.garletia.analytics.collector.config.SingleTimeoutTaskExecutor;
import com.garletia.analytics.collector.config.model.RuntimeConfig;
import com.garletia.analytics.collector.log.CustomMetricLogWriter;
import com.garletia.analytics.collector.log.MeteringLogWriter;
import com.garletia.analytics.collector.log.MetricLogWriter;
import com.garletia.analytics.collector.log.MetricV2LogWriter;
import com.garletia.analytics.collector.log.RawApiMetricLogWriter;
import com.garletia.analytics.collector.metrics.PipelineRegistry;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class CollectorAgentBase implements Switcher {

    protected static final Logger LOGGER = LogManager.getLogger(CollectorAgentBase.class);

    /**
     * Stores the last state passed to enable; its configured default comes from
     * isEnabledByDefault, which returns true here.
     */
    @Configurable(method = "isEnabledByDefault")
    protected boolean enabled;

    /**
     * May stay null, in which case startCollector leaves the Configuration's existing runtime
     * config untouched.
     */
    @Configurable(type = Type.DYNAMIC, level = ConfigurationLevel.GLOBAL)
    @Nullable
    protected RuntimeConfig runtimeConfig;

    @Inject
    protected Configuration configuration;

    @Inject
    protected AgentConfigurator agentConfigurator;

    @Inject
    protected PipelineRegistry pipelineRegistry;

    @Inject
    protected CustomMetricHandler customMetricHandler;

    @Inject
    protected MetricLogWriter logWriter;

    @Inject
    protected MetricV2LogWriter v2LogWriter;

    @Inject
    protected MeteringLogWriter meteringLogWriter;

    @Inject
    protected RawApiMetricLogWriter rawApiLogWriter;

    @Inject
    protected CountryDbDownloader countryDbDownloader;

    @Inject
    protected CustomMetricLogWriter customMetricLogWriter;

    @Inject
    protected YamlApplicationPropertiesService yamlApplicationPropertiesService;

    /**
     * Holds the deferred internalInit while one is pending; it is volatile because internalInit
     * clears it on whatever thread it runs, while completeDelayedInitialization reads it.
     */
    @Nullable
    volatile OneTimeThreadExecutor delayedInitializer;
    /**
     * Counted down once, in internalInit's finally block, and never recreated, so any await after
     * the first initialization attempt returns immediately.
     */
    private CountDownLatch initCompletionLatch = new CountDownLatch(1);

    protected abstract void onCollectorStart();

    protected void onCollectorPreStart() {}
    protected abstract void onCollectorStop();

    /**
     * Runs the country database download away from the init thread; it is built with a thread-name
     * pattern and a 30 minute argument.
     */
    private SingleTimeoutTaskExecutor countryDbDownloadExecutor = new SingleTimeoutTaskExecutor("GeoDb-Scheduled-%d", 30, TimeUnit.MINUTES);

    /**
     * A null result means no agent properties are added for that app.
     */
    @Nullable
    protected abstract Properties getAgentAppProps(String appId);

    public boolean isEnabledByDefault() {
        return true;
    }

    @Override
    public void enable(boolean state) {
        LOGGER.debug("Enable: {}", state);
        // With state true but the agent not yet started, only the flag is recorded; a later
        // startCollector call does the work.
        if (state) {
            if (configuration.isAgentStarted()) {
                startCollector(configuration.getMuleMajorVersion());
            }
        } else {
            stopCollector();
        }
        enabled = state;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    private void internalInit() {
        try {
            // Returning here still passes through the finally block, so the latch is released and
            // the pending initializer is cleared.
            if (configuration.isRunning()) {
                return;
            }
            // The pre-start hook runs before the enabled check, so it runs even when the collector
            // is disabled.
            onCollectorPreStart();
            // When disabled, the finally block still sets running to true, and the writers are
            // never initialized; stopCollector's isEnabled check is what keeps it from closing
            // them.
            if (!configuration.isEnabled()) {
                LOGGER.info("Not configured or disabled");
                return;
            }

            LOGGER.info("Starting");
            configuration.logConfiguration();

            // Writers are initialized before onCollectorStart so the subclass can write metrics as
            // soon as its start hook runs.
            logWriter.init(configuration);
            meteringLogWriter.init(configuration);
            v2LogWriter.init(configuration);
            rawApiLogWriter.init(configuration);
            customMetricLogWriter.init(configuration);

            if (configuration.getDeploymentType() == DeploymentType.HYBRID) {
                agentConfigurator.generateOTelCommonConfigFile();
                agentConfigurator.generateMetricLogConfigFile();
            }

            // The download is handed to the executor so internalInit does not block on it.
            countryDbDownloadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    countryDbDownloader.download();
                }
            });

            onCollectorStart();
        } finally {
            // Runs even if a writer init or the start hook throws. Clearing delayedInitializer
            // means completeDelayedInitialization will not trigger it again, and counting down
            // frees every waiter.
            configuration.setRunning(true);
            delayedInitializer = null;
            initCompletionLatch.countDown();
        }
    }

    protected void startCollector(int muleMajorVersion) {
        LOGGER.debug("Start request");
        configuration.setMuleMajorVersion(muleMajorVersion);
        if (runtimeConfig != null) {
            configuration.setRuntimeConfig(runtimeConfig);
        }
        configuration.setAgentStarted(true);

        DeploymentType type = configuration.getDeploymentType();
        // Example: an RTF deployment initializes now, while any other type with a null org id is
        // deferred until completeDelayedInitialization.
        if (type == DeploymentType.RTF || type == DeploymentType.HYBRID || configuration.getOrgId() != null) {
            internalInit();
        } else {
            LOGGER.info("Delaying initialization until application deployment. DeploymentType: " + type);
            delayedInitializer = new OneTimeThreadExecutor(new Runnable() {
                @Override
                public void run() {
                    internalInit();
                }
            });
        }
    }

    /**
     * Fires the pending initializer, if any, and then waits up to one minute. If startCollector
     * has never run, the latch is still closed, so this blocks for the full minute and then logs a
     * warning.
     */
    protected void completeDelayedInitialization() {
        OneTimeThreadExecutor initializer = delayedInitializer;
        if (initializer != null) {
            initializer.trigger();
        }
        awaitInitializationComplete(1, TimeUnit.MINUTES);
    }

    protected void awaitInitializationComplete(long timeout, TimeUnit unit) {
        // Guava's awaitUninterruptibly keeps waiting through interrupts and restores the interrupt
        // flag afterwards; on timeout the caller just continues after the warning.
        if (!Uninterruptibles.awaitUninterruptibly(initCompletionLatch, timeout, unit)) {
            LOGGER.warn("Initialization timed out");
        }
    }

    public void stopCollector() {
        LOGGER.debug("Stop request");
        // Writers are closed only in the running-and-enabled case, the same condition under which
        // internalInit initialized them.
        if (configuration.isRunning() && configuration.isEnabled()) {
            LOGGER.info("Stopping");
            onCollectorStop();
            logWriter.close();
            meteringLogWriter.close();
            v2LogWriter.close();
            rawApiLogWriter.close();
            customMetricLogWriter.close();
        }
        // Cleared in every case so that a later startCollector can run internalInit again.
        configuration.setRunning(false);
    }

    protected void loadAppSpecificProperties(String appId, Map<String, String> muleProperties) {
        // A null result from overrideAppId means no properties are loaded for this app.
        String overrideAppId = configuration.overrideAppId(appId);
        if (overrideAppId == null) {
            return;
        }
        Properties agentAppProps = getAgentAppProps(overrideAppId);
        if (agentAppProps != null) {
            configuration.addAppSpecificProperties(overrideAppId, agentAppProps);
        }
        // Only entries whose key starts with the visualizer namespace are copied, with keys
        // unchanged; agent, visualizer and YAML properties are added in that order.
        Properties vizMuleProps = new Properties();
        for (Map.Entry<String, String> entry : muleProperties.entrySet()) {
            if (entry.getKey().startsWith(Configuration.VISUALIZER_PROPERTY_NAMESPACE)) {
                vizMuleProps.setProperty(entry.getKey(), entry.getValue());
            }
        }
        configuration.addAppSpecificProperties(overrideAppId, vizMuleProps);

        configuration.addAppSpecificProperties(overrideAppId, yamlApplicationPropertiesService.getPropertiesForApplication(overrideAppId));
    }

    /**
     * Registers the metrics that are related to the Core Pricing model.
     */
    protected void registerCorePricingMetricsCollectors(String appName, CorePricingStatsProvider corePricingStatsProvider) {
        String appId = configuration.overrideAppId(appName);
        if (appId == null) {
            LOGGER.error("Cannot resolve appId for app: {}", appName);
            return;
        }
        // When enabled, an existing pipeline is left as is and a disabled provider starts nothing;
        // when disabled, any running pipeline for the app is stopped.
        if (configuration.isCorePricingEnabled()) {
            if (pipelineRegistry.isCorePricingStatsMetricPipelinePresent(appId)) {
                LOGGER.info("Core pricing metrics are already enabled for app: {}", appId);
            } else if (corePricingStatsProvider.isEnabled()) {
                // The metering writer may be uninitialized here, for example when internalInit
                // returned early, so it is set up before the pipeline can write to it.
                if (!meteringLogWriter.isInitialized()) {
                    meteringLogWriter.init(configuration);
                }
                pipelineRegistry.startCorePricingStatsMetricPipeline(appId, corePricingStatsProvider);
                LOGGER.info("Start collecting CorePricingStats metrics with frequency {} for app: {}",
                        configuration.getMuleMetricCollectionInterval(), appId);
            }
        } else {
            LOGGER.error("Core Pricing Metrics is disabled.");
            if (pipelineRegistry.stopCorePricingStatsMetricPipeline(appId)) {
                LOGGER.info("Stop CorePricingStats metrics for app: {}", appId);
            }
        }
    }

    protected void registerAbpMetricsCollectors(String appName, MuleStatsProvider muleStatsProvider) {
        String appId = configuration.overrideAppId(appName);
        if (appId == null) {
            LOGGER.error("Cannot resolve appId for app: {}", appName);
            return;
        }
        // Same enable and stop pattern as core pricing, except that a disabled provider is logged
        // as an error.
        if (configuration.isMuleStatsEnabled()) {
            if (pipelineRegistry.isMuleStatsMetricPipelinePresent(appId)) {
                LOGGER.info("MuleStats metrics are already enabled for app: {}", appId);
            } else {
                if (!muleStatsProvider.isEnabled()) {
                    LOGGER.error("Cannot enable collection of MuleStats metrics due to missing ApplicationStatistics");
                    return;
                } else {
                    if (!meteringLogWriter.isInitialized()) {
                        meteringLogWriter.init(configuration);
                    }
                    pipelineRegistry.startMuleStatsMetricPipeline(appId, muleStatsProvider);

                    // The V2 writer is initialized lazily after the pipeline starts, for the same
                    // reason as the metering writer.
                    if (!v2LogWriter.isInitialized()) {
                        v2LogWriter.init(configuration);
                    }

                    LOGGER.info("Start collecting MuleStats metrics with frequency {} for app: {}",
                            configuration.getMuleMetricCollectionInterval(), appId);
                }
            }

        } else {
            // The return value tells whether a pipeline for this app existed and was stopped, so
            // the log line appears only then.
            if (pipelineRegistry.stopMuleStatsMetricPipeline(appId)) {
                LOGGER.info("Stop MuleStats metrics for app: {}", appId);
            }
        }
    }

}
