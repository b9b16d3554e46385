/*
 * Builds, caches and stops the per-application event pipelines that turn invocation, API,
 * custom-metric and scheduled statistics into log output. Inbound and outbound invocations enter
 * through front pipelines made on each call: an asynchronous hand-off and the caller's mapper,
 * ending in a shared per-app common pipeline that is created once and then reused. Custom-metric
 * and scheduled statistics pipelines are cached per app, and API metric pipelines are built fresh
 * on every call. All cached pipelines sit in maps guarded by one lock. An inbound common pipeline
 * must exist, through createInboundPipelineInfo, before getAuxInboundPipeline can return anything,
 * and unregister stops what is cached for an app.
 */
package com.garletia.analytics.collector.metrics;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.garletia.analytics.collector.abp.AbpMetricsCommonsProducer;
import com.garletia.analytics.collector.abp.CorePricingStatsProducer;
import com.garletia.analytics.collector.abp.CorePricingStatsProvider;
import com.garletia.analytics.collector.abp.MuleStatsProducer;
import com.garletia.analytics.collector.abp.MuleStatsProvider;
import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.config.DeploymentType;
import com.garletia.analytics.collector.log.AbstractLogWriter;
import com.garletia.analytics.collector.log.CustomMetricLogWriter;
import com.garletia.analytics.collector.log.MeteringLogWriter;
import com.garletia.analytics.collector.log.MetricLogWriter;
import com.garletia.analytics.collector.log.MetricV2LogWriter;
import com.garletia.analytics.collector.log.RawApiMetricLogWriter;
import com.garletia.analytics.collector.pipeline.AsyncProcessor;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventConsumer;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.EventPipeline;
import com.garletia.analytics.collector.pipeline.EventPipelineInfo;
import com.garletia.analytics.collector.pipeline.EventProducer;
import com.garletia.analytics.collector.pipeline.Fact;
import com.garletia.analytics.collector.pipeline.FactMeta;
import com.garletia.analytics.collector.pipeline.GroupByKeyReducer;
import com.garletia.analytics.collector.pipeline.IdentityMapper;
import com.garletia.analytics.collector.pipeline.ScheduledLimiterAndAggregator;
import com.garletia.analytics.collector.pipeline.ScheduledProducer;
import com.garletia.analytics.collector.pipeline.SynchronizedStep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;

@Singleton
public class PipelineRegistry {

    /**
     * Most settings are read when a pipeline is built, so a change reaches only pipelines built
     * afterwards; the raw API metric flag and the custom-metric reset flag are read again later,
     * per event and per call.
     */
    @Inject private Configuration configuration;
    /**
     * Used for invocation and API summary output only when the deployment type is RTF, and for
     * custom metrics that are not logged as JSON.
     */
    @Inject private MetricLogWriter logWriter;
    /**
     * Used for invocation and API summary output on any deployment type other than RTF, and for
     * payload and Mule statistics regardless of deployment type.
     */
    @Inject private MetricV2LogWriter metricLogWriterV2;
    /**
     * Used only by the core pricing statistics pipeline, through MeteringFactLogger.
     */
    @Inject private MeteringLogWriter meteringLogWriter;
    /**
     * Receives raw API metrics whatever the deployment type, unlike the other API metric loggers.
     */
    @Inject private RawApiMetricLogWriter rawApiMetricLogWriter;
    /**
     * Receives custom metrics only when JSON logging of custom metrics is enabled.
     */
    @Inject private CustomMetricLogWriter customMetricLogWriter;

    // concurrency notes:
    // all pipeline maps share a single global lock,
    // held whenever they are read, written and started.
    // Managed pipelines are removed from their map and stopped whilst holding the global lock.

    private final Object pipelinesLock = new Object();

    /**
     * Keyed by appId. Each entry holds the shared inbound pipeline and its FactCombiner, which is
     * handed out as the correlator to every front pipeline of that app.
     */
    @GuardedBy("pipelinesLock") private Map<String, EventPipelineInfo<InvocationContext>> inboundCommonPipelineInfoMap =
            new HashMap<String, EventPipelineInfo<InvocationContext>>();
    /**
     * Holds an entry only for apps that already had an inbound common pipeline when
     * getAuxInboundPipeline was called.
     */
    @GuardedBy("pipelinesLock") private Map<String, EventPipeline<InvocationContext>> inboundAuxPipelineMap =
            new HashMap<String, EventPipeline<InvocationContext>>();
    /**
     * Keyed by appId. Holds only the pipeline, because outbound callers get no correlator back.
     */
    @GuardedBy("pipelinesLock") private Map<String, EventPipeline<InvocationContext>> outboundCommonPipelineMap =
            new HashMap<String, EventPipeline<InvocationContext>>();
    /**
     * Two levels, appId then metric name, so unregister can drop all custom metrics of one app
     * with a single remove.
     */
    @GuardedBy("pipelinesLock") private Map<String, Map<String, EventPipeline<Fact>>> customPipelineMap =
            new HashMap<String, Map<String, EventPipeline<Fact>>>();

    /**
     * Typed Void because these pipelines start from a ScheduledProducer rather than from events
     * passed in by a caller; the same holds for the next two maps.
     */
    @GuardedBy("pipelinesLock") private Map<String, EventPipeline<Void>> payloadStatsPipelineMap =
            new HashMap<String, EventPipeline<Void>>();
    @GuardedBy("pipelinesLock") private Map<String, EventPipeline<Void>> muleStatsPipelineMap =
            new HashMap<String, EventPipeline<Void>>();
    @GuardedBy("pipelinesLock") private Map<String, EventPipeline<Void>> corePricingStatsPipelineMap =
            new HashMap<String, EventPipeline<Void>>();

    /**
     * Field initializers run before field injection, so configuration is still null at
     * construction; memoize defers building the pool until the first get and then returns that
     * same pool to every AsyncProcessor.
     */
    private final Supplier<ExecutorService> executorSupplier = Suppliers.memoize(new Supplier<ExecutorService>() {
        @Override
        public ExecutorService get() {
            // The pool has a fixed size and a bounded queue, and it drops the oldest queued task
            // when full instead of blocking the caller. With 4 threads and a prebuffer of 1000,
            // the 1001st waiting task evicts the oldest one, so its metrics are lost.
            return new ThreadPoolExecutor(configuration.getThreadPoolSize(), configuration.getThreadPoolSize(),
                    0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(configuration.getPrebufferMaxSize()),
                    new ThreadFactoryBuilder().setNameFormat("Pipeline-AsyncProcessor-%d").build(),
                    new ThreadPoolExecutor.DiscardOldestPolicy());
        }
    });

    /**
     * Nothing is cached here; each build step asks the configuration's supplier again.
     */
    private Supplier<ScheduledExecutorService> getScheduledExecSupplier(){
    	return this.configuration.getScheduledExecutorService();
    }

    /**
     * Passes no template supplier, so if this call creates the app's common pipeline, that
     * pipeline gets only heuristic endpoint normalization.
     */
    public <T> EventPipelineInfo<T> createInboundPipelineInfo(String appId, EventMapper<T, InvocationContext> notificationMapper) {
        return createInboundPipelineInfo(appId, notificationMapper, null);
    }

    /**
     * A JsonFactLogger is built on every call but is consumed only if no common pipeline exists
     * yet for appId. The endpoint template supplier has the same limit, so the first caller for an
     * app fixes the logger and the normalizer.
     */
    public <T> EventPipelineInfo<T> createInboundPipelineInfo(String appId, EventMapper<T, InvocationContext> notificationMapper,
                                                              @Nullable Supplier<List<String>> endpointTemplateSupplier) {
        // Tags come from an EnvironmentProvider built with the app id override applied to null,
        // while the app-specific EnvironmentProvider sits in the tail.
        JsonFactLogger jsonFactLogger = new JsonFactLogger(Metrics.INBOUND_INVOCATION,
                new EnvironmentProvider(configuration, configuration.overrideAppId(null)), getScheduledExecSupplier().get(), configuration.getAggregationTimeInterval(),
                configuration.getDeploymentType() == DeploymentType.RTF ? logWriter : metricLogWriterV2,
                Metrics.BATCHER_SETTINGS_MAP);
        // Reuses the cached common pipeline when one exists, so several front pipelines of one app
        // feed a single combiner and tail.
        EventPipelineInfo<InvocationContext> commonPipelineInfo = getCommonInboundPipelineInfo(appId, jsonFactLogger, endpointTemplateSupplier);
        EventPipeline<T> pipeline;
        // On any other major version the mapper runs on a pool thread after the hand-off, so the
        // calling thread only enqueues the event.
        if (configuration.getMuleMajorVersion() == 3) {
            // in Mule 3 the mapper runs on the calling thread, before the asynchronous hand-off
            pipeline = EventPipeline.startWith(notificationMapper)
                    .continueWith(new AsyncProcessor(executorSupplier.get()))
                    .endWith(commonPipelineInfo.getPipeline());
        } else {
            // asynchronous pipeline
            pipeline = EventPipeline.startWith(new AsyncProcessor(executorSupplier.get()))
                    .continueWith(notificationMapper)
                    .endWith(commonPipelineInfo.getPipeline());
        }
        // Only the front pipeline needs starting here; the common pipeline was started when it was
        // created.
        pipeline.start();
        // Returns the front pipeline paired with the shared FactCombiner, so each inbound pipeline
        // of one app shares the same correlator.
        return new EventPipelineInfo<T>(pipeline, commonPipelineInfo.getCorrelator());
    }

    /**
     * Holds the lock across lookup, build and put, so concurrent first calls for one appId produce
     * a single pipeline. The supplied logger and template supplier are ignored when the entry
     * already exists.
     */
    EventPipelineInfo<InvocationContext> getCommonInboundPipelineInfo(String appId, EventConsumer<Fact> invocationMetricLogger,
                                                                      @Nullable final Supplier<List<String>> endpointTemplateSupplier) {
        synchronized (pipelinesLock) {
            EventPipelineInfo<InvocationContext> pipelineInfo = inboundCommonPipelineInfoMap.get(appId);
            if (pipelineInfo == null) {
                // Kept in a local as well as chained in, because the same instance is stored as
                // the correlator in the returned info.
                GroupByKeyReducer<Fact, Fact> factCombiner = new FactCombiner(configuration.getCombinerMaxSize());
                EventPipeline<InvocationContext> pipeline = EventPipeline.startWith(new SynchronizedStep())
                        .continueWith(new InvocationContextToFactTransformer())
                        .continueWith(factCombiner)
                        .continueWith(new PingEndpointFilter())
                        .endWith(createInvocationMetricTail(appId, Metrics.INBOUND_INVOCATION, invocationMetricLogger, endpointTemplateSupplier));
                // Started before it is published in the map, so no caller can obtain an unstarted
                // common pipeline.
                pipeline.start();
                pipelineInfo = new EventPipelineInfo<InvocationContext>(pipeline, factCombiner);
                inboundCommonPipelineInfoMap.put(appId, pipelineInfo);
            }
            return pipelineInfo;
        }
    }

    /**
     * Returns null until createInboundPipelineInfo has built a common pipeline for appId. After
     * that, the first call builds an asynchronous entry that takes InvocationContext directly,
     * with no mapper, and later calls reuse it.
     */
    @Nullable
    public EventPipeline<InvocationContext> getAuxInboundPipeline(String appId) {
        synchronized (pipelinesLock) {
            EventPipeline<InvocationContext> pipeline = inboundAuxPipelineMap.get(appId);
            if (pipeline == null) {
                EventPipelineInfo<InvocationContext> commonPipelineInfo =
                        inboundCommonPipelineInfoMap.get(appId);
                if (commonPipelineInfo != null) {
                    pipeline = EventPipeline.startWith(new AsyncProcessor(executorSupplier.get()))
                            .endWith(commonPipelineInfo.getPipeline());
                    pipeline.start();
                    inboundAuxPipelineMap.put(appId, pipeline);
                }
            }
            return pipeline;
        }
    }

    /**
     * Works like the inbound variant but returns a bare pipeline with no correlator. Its shared
     * pipeline has no ping filter and no template-based normalization.
     */
    public <T> EventPipeline<T> createOutboundPipeline(String appId, EventMapper<T, InvocationContext> notificationMapper) {
        JsonFactLogger jsonFactLogger = new JsonFactLogger(Metrics.OUTBOUND_INVOCATION,
                new EnvironmentProvider(configuration, configuration.overrideAppId(null)), getScheduledExecSupplier().get(), configuration.getAggregationTimeInterval(),
                configuration.getDeploymentType() == DeploymentType.RTF ? logWriter : metricLogWriterV2,
                Metrics.BATCHER_SETTINGS_MAP);
        EventPipeline<InvocationContext> commonPipeline = getCommonOutboundPipeline(appId, jsonFactLogger);
        EventPipeline<T> pipeline;
        if (configuration.getMuleMajorVersion() == 3) {
            // in Mule 3 the mapper runs on the calling thread, before the asynchronous hand-off
            pipeline = EventPipeline.startWith(notificationMapper)
                    .continueWith(new AsyncProcessor(executorSupplier.get()))
                    .endWith(commonPipeline);
        } else {
            // asynchronous pipeline
            pipeline = EventPipeline.startWith(new AsyncProcessor(executorSupplier.get()))
                    .continueWith(notificationMapper)
                    .endWith(commonPipeline);
        }
        pipeline.start();
        return pipeline;
    }

    /**
     * Same create-once-under-lock pattern as the inbound common pipeline. The combiner is not kept
     * because nothing reads it back.
     */
    private EventPipeline<InvocationContext> getCommonOutboundPipeline(String appId, EventConsumer<Fact> invocationMetricLogger) {
        synchronized (pipelinesLock) {
            EventPipeline<InvocationContext> pipeline = outboundCommonPipelineMap.get(appId);
            if (pipeline == null) {
                pipeline = EventPipeline.startWith(new SynchronizedStep())
                        .continueWith(new InvocationContextToFactTransformer())
                        .continueWith(new FactCombiner(configuration.getCombinerMaxSize()))
                        .endWith(createInvocationMetricTail(appId, Metrics.OUTBOUND_INVOCATION, invocationMetricLogger, null));
                pipeline.start();
                outboundCommonPipelineMap.put(appId, pipeline);
            }
            return pipeline;
        }
    }

    /**
     * The RAML normalizer is chosen only when the flag is on and a supplier is given. With the
     * flag on but a null supplier, as for outbound, the heuristic one is returned.
     */
    private EventMapper<Fact, Fact> createEndpointNormalizer(@Nullable Supplier<List<String>> endpointTemplateSupplier) {
        HeuristicEndpointNormalizer originalNormalizer = new HeuristicEndpointNormalizer("endpoint", configuration.getPreservedEndpointTokens(),
                configuration.getEndpointNormalizerPatterns());
        if (configuration.isRamlBasedEndpointNormalizationEnabled() && endpointTemplateSupplier != null) {
            // implements the raml-based path normalization
            return new RamlBasedEndpointNormalizer(endpointTemplateSupplier, originalNormalizer);
        } else {
            return originalNormalizer;
        }
    }

    /**
     * Shared tail of the inbound and outbound common pipelines: it normalizes the endpoint field,
     * aggregates per interval, derives average fields, adds app environment tags and hands facts
     * to the consumer. Sampling size 5 and container size 1000 are fixed here, not configured.
     */
    private EventPipeline<Fact> createInvocationMetricTail(String appId, FactMeta factMeta,
                                                           EventConsumer<Fact> eventConsumer,
                                                           @Nullable Supplier<List<String>> endpointTemplateSupplier) {
        EventPipeline<Fact> p;
        p = EventPipeline.startWith(createEndpointNormalizer(endpointTemplateSupplier))
                .continueWith(new ScheduledLimiterAndAggregator(getScheduledExecSupplier().get(), configuration.getAggregationTimeInterval(), factMeta, 1)
                        .setSamplingSize(5)
                        .setContainerSize(1000)
                        .setOtherValue(configuration.getOtherValue()))
                .continueWith(new LongAverageCalculator("response_time", "avg_response_time"))
                .continueWith(new LongMetricDuplicator("response_time.count", "avg_request_count"))
                .continueWith(new EnvironmentProvider(configuration, appId))
                .endWith(eventConsumer);
        // Tails are started here, so callers chain an already started pipeline with endWith.
        p.start();
        return p;
    }

    /**
     * Fans one stream of facts out to independent tails, each with its own logger. Raw and summary
     * tails are always attached; the client IP, path and country tails only if enabled when this
     * is built, so toggling those flags later does not affect existing pipelines.
     */
    private EventPipeline<Fact> createApiMetricTail(JsonFactLogger rawMetricLogger,
                                                    JsonFactLogger summaryMetricLogger,
                                                    JsonFactLogger clientIpMetricLogger,
                                                    JsonFactLogger pathMetricLogger,
                                                    JsonFactLogger countryMetricLogger) {
        EventPipeline<Fact> p;
        Collection<EventPipeline<Fact>> fantail = new ArrayList<EventPipeline<Fact>>();
        fantail.add(createApiRawMetricTail(rawMetricLogger));
        fantail.add(createApiSummaryMetricTail(summaryMetricLogger));
        if (configuration.isApiClientIpMetricEnabled()) {
            fantail.add(createApiClientIpMetricTail(clientIpMetricLogger));
        }
        if (configuration.isApiPathMetricEnabled()) {
            fantail.add(createApiPathMetricTail(pathMetricLogger));
        }
        if (configuration.isApiCountryMetricEnabled()) {
            fantail.add(createApiCountryMetricTail(countryMetricLogger));
        }
        // The identity step gives the fork a head to start from and passes each event through
        // unchanged.
        p = EventPipeline.startWith(new IdentityMapper()).fork(fantail);
        p.start();
        return p;
    }

    /**
     * Package-private. The raw flag is checked on every event, so turning it off takes effect at
     * once: events become an empty collection and the logger never sees them.
     */
    EventPipeline<Fact> createApiRawMetricTail(JsonFactLogger logger) {
        EventPipeline<Fact> p;
        p = EventPipeline.startWith(new EventMapper<Fact, Fact>() {
            @Override
            public Collection<Event<Fact>> process(Event<Fact> event) {
                if (configuration.isRawApiMetricEnabled()) {
                    return Collections.singleton(event);
                } else {
                    return Collections.emptyList();
                }
            }
        }).endWith(logger);
        p.start();
        return p;
    }

    /**
     * Sampling size 5 is fixed, unlike the client IP, path and country tails, whose sizes come
     * from configuration.
     */
    private EventPipeline<Fact> createApiSummaryMetricTail(JsonFactLogger logger) {
        EventPipeline<Fact> p;
        p = EventPipeline.startWith(new ScheduledLimiterAndAggregator(getScheduledExecSupplier().get(), configuration.getAggregationTimeInterval(), Metrics.API_SUMMARY_METRIC, 5)
                .setSamplingSize(5)
                .setContainerSize(1000)
                .setOtherValue(configuration.getOtherValue()))
                .endWith(logger);
        p.start();
        return p;
    }

    /**
     * The configured client IP sampling size is passed both to the constructor and to
     * setSamplingSize.
     */
    private EventPipeline<Fact> createApiClientIpMetricTail(JsonFactLogger logger) {
        EventPipeline<Fact> p;
        p = EventPipeline.startWith(new ScheduledLimiterAndAggregator(getScheduledExecSupplier().get(), configuration.getAggregationTimeInterval(), Metrics.API_CLIENT_IP_METRIC,
                configuration.getApiMetricsClientIpSamplingSize())
                .setSamplingSize(configuration.getApiMetricsClientIpSamplingSize())
                .setContainerSize(1000)
                .setOtherValue(configuration.getOtherValue()))
                .endWith(logger);
        p.start();
        return p;
    }

    /**
     * Normalizes the "path" field with the heuristic normalizer only; RAML templates are never
     * used on this branch.
     */
    private EventPipeline<Fact> createApiPathMetricTail(JsonFactLogger logger) {
        EventPipeline<Fact> p;
        p = EventPipeline.startWith(new HeuristicEndpointNormalizer("path", configuration.getPreservedEndpointTokens(),
                configuration.getEndpointNormalizerPatterns())).continueWith(new ScheduledLimiterAndAggregator(getScheduledExecSupplier().get(), configuration.getAggregationTimeInterval(), Metrics.API_PATH_METRIC,
                configuration.getApiMetricsPathSamplingSize())
                .setSamplingSize(configuration.getApiMetricsPathSamplingSize())
                .setContainerSize(1000)
                .setOtherValue(configuration.getOtherValue()))
                .endWith(logger);
        p.start();
        return p;
    }

    /**
     * Same shape as the client IP tail, using the country sampling size.
     */
    private EventPipeline<Fact> createApiCountryMetricTail(JsonFactLogger logger) {
        EventPipeline<Fact> p;
        p = EventPipeline.startWith(new ScheduledLimiterAndAggregator(getScheduledExecSupplier().get(),
                configuration.getAggregationTimeInterval(), Metrics.API_COUNTRY_METRIC, configuration.getApiMetricsCountrySamplingSize())
                .setSamplingSize(configuration.getApiMetricsCountrySamplingSize())
                .setContainerSize(1000)
                .setOtherValue(configuration.getOtherValue()))
                .endWith(logger);
        p.start();
        return p;
    }

    /**
     * Cached per appId and metric name under the lock. metricMeta is used only when the pipeline
     * is first built; later calls with different meta get the existing pipeline.
     */
    public EventPipeline<Fact> getCustomMetricPipeline(String appId, String metricName, FactMeta metricMeta) {
        synchronized (pipelinesLock) {
            // While this flag returns true, every call stops and drops all custom pipelines of all
            // apps before looking up, so the pipeline returned is built fresh.
            if (configuration.shouldResetCustomMetricsPipeline()) {
                for (Map<String, EventPipeline<Fact>> appPipelines : customPipelineMap.values()) {
                    for (EventPipeline<Fact> p : appPipelines.values()) {
                        p.stop();
                    }
                }
                customPipelineMap.clear(); // delete all
            }
            // The app's inner map is created on first use and stays until unregister or a reset.
            Map<String, EventPipeline<Fact>> appMap = customPipelineMap.get(appId);
            if (appMap == null) {
                appMap = new HashMap<String, EventPipeline<Fact>>();
                customPipelineMap.put(appId, appMap);
            }
            EventPipeline<Fact> pipeline = appMap.get(metricName);
            if (pipeline == null) {
                EventProducer<Fact> customCommonTags = new CustomMetricsCommonsProducer(configuration);
                EventConsumer<Fact> consumer;
                // The JSON logger writes to the custom metric writer with common custom tags;
                // otherwise a line logger writes under the metric name to the shared metric log
                // writer.
                if (configuration.shouldLogJsonCustomMetrics()) {
                    consumer = new JsonFactLogger(metricMeta, customCommonTags, getScheduledExecSupplier().get(), configuration.getAggregationTimeInterval(), customMetricLogWriter,
                            Metrics.BATCHER_SETTINGS_MAP);
                } else {
                    consumer = new LineFactLogger(metricMeta.getName(), logWriter);
                }
                // Unlike the invocation tails, this aggregator takes its top-N value from
                // configuration and leaves sampling and container size unset.
                pipeline = EventPipeline.startWith(new AsyncProcessor(executorSupplier.get()))
                        .continueWith(new ScheduledLimiterAndAggregator(getScheduledExecSupplier().get(), configuration.getAggregationTimeInterval(), metricMeta, configuration.getAggregationTopN())
                                .setOtherValue(configuration.getOtherValue()))
                        .continueWith(new EnvironmentProvider(configuration, appId))
                        .endWith(consumer);
                pipeline.start();
                appMap.put(metricName, pipeline);
            }
            return pipeline;
        }
    }

    /**
     * Not cached or stored in any map: each call builds new loggers and a new fan-out, and
     * unregister does not stop the result.
     */
    public <T> EventPipeline<T> createApiMetricsPipeline(EventMapper<T, Fact> initialMapper) {
        EventProducer<Fact> commonTags = new ApiMetricsCommonsProducer(configuration);
        // The writer choice applies to the summary, client IP, path and country loggers; the raw
        // logger uses its own writer.
        AbstractLogWriter metricWriter = configuration.getDeploymentType() ==
                DeploymentType.RTF ? logWriter : metricLogWriterV2;
        // All five loggers are created even when a tail is disabled; a logger whose tail is not
        // attached receives no events.
        JsonFactLogger rawMetricLogger = new JsonFactLogger(Metrics.API_RAW_METRIC, commonTags, getScheduledExecSupplier().get(), configuration.getAggregationTimeInterval(),
                rawApiMetricLogWriter, Metrics.BATCHER_SETTINGS_MAP);
        JsonFactLogger summaryMetricLogger = new JsonFactLogger(Metrics.API_SUMMARY_METRIC, commonTags, getScheduledExecSupplier().get(), configuration.getAggregationTimeInterval(),
                metricWriter, Metrics.BATCHER_SETTINGS_MAP);
        JsonFactLogger clientIpMetricLogger = new JsonFactLogger(Metrics.API_CLIENT_IP_METRIC, commonTags, getScheduledExecSupplier().get(), configuration.getAggregationTimeInterval(),
                metricWriter, Metrics.BATCHER_SETTINGS_MAP);
        JsonFactLogger pathMetricLogger = new JsonFactLogger(Metrics.API_PATH_METRIC, commonTags, getScheduledExecSupplier().get(), configuration.getAggregationTimeInterval(),
                metricWriter, Metrics.BATCHER_SETTINGS_MAP);
        JsonFactLogger countryMetricLogger = new JsonFactLogger(Metrics.API_COUNTRY_METRIC, commonTags, getScheduledExecSupplier().get(), configuration.getAggregationTimeInterval(),
                metricWriter, Metrics.BATCHER_SETTINGS_MAP);
        // Country mapping runs after the caller's mapper on the pool thread, before the fan-out,
        // so every tail sees the mapped facts.
        EventPipeline<T> pipeline = EventPipeline.startWith(new AsyncProcessor(executorSupplier.get()))
                .continueWith(initialMapper)
                .continueWith(new CountryMapper(configuration))
                .endWith(createApiMetricTail(rawMetricLogger, summaryMetricLogger, clientIpMetricLogger, pathMetricLogger, countryMetricLogger));
        pipeline.start();
        return pipeline;
    }

    /**
     * A second call for a running appId changes nothing; the new collector is ignored. The
     * collection interval sets the producer's timing and the logger's interval, and output goes to
     * the V2 writer on any deployment type.
     */
    public void startPayloadStatsMetricPipeline(final String appId, EventProducer<Fact> payloadStatsCollector) {
        synchronized (pipelinesLock) {
            EventPipeline<Void> pipeline = payloadStatsPipelineMap.get(appId);
            if (pipeline == null) {
                pipeline = EventPipeline.startWith(new ScheduledProducer(payloadStatsCollector,
                        getScheduledExecSupplier().get(), configuration.getPayloadMetricCollectionInterval(),
                        configuration.getPayloadMetricCollectionInterval(), true))
                        .continueWith(new EnvironmentProvider(configuration, appId))
                        .endWith(new JsonFactLogger(Metrics.PAYLOAD_STATS_METRIC, new AbpMetricsCommonsProducer(configuration),
                                getScheduledExecSupplier().get(), configuration.getPayloadMetricCollectionInterval(), metricLogWriterV2,
                                Metrics.BATCHER_SETTINGS_MAP, true));
                pipeline.start();
                payloadStatsPipelineMap.put(appId, pipeline);
            }
        }
    }

    /**
     * Reads under the lock so the answer matches the map at that moment.
     */
    public boolean isPayloadStatsMetricPipelinePresent(String appId) {
        synchronized (pipelinesLock) {
            return payloadStatsPipelineMap.get(appId) != null;
        }
    }

    /**
     * Removal and stop happen under one lock hold, so a concurrent start for the same appId either
     * sees the old entry or builds a new one after the stop. Returns false when nothing was
     * running.
     */
    public boolean stopPayloadStatsMetricPipeline(String appId) {
        synchronized (pipelinesLock) {
            EventPipeline<?> pipeline = payloadStatsPipelineMap.remove(appId);
            if (pipeline != null) {
                pipeline.stop();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Same create-once rule as the payload pipeline. No environment tag step is added, and facts
     * go to the metering logger instead of a JSON logger.
     */
    public void startCorePricingStatsMetricPipeline(String appId, CorePricingStatsProvider corePricingStatsProvider) {
        synchronized (pipelinesLock) {
            EventPipeline<Void> corePricingStatsPipeline = corePricingStatsPipelineMap.get(appId);
            if (corePricingStatsPipeline == null) {
                corePricingStatsPipeline = EventPipeline.startWith(new ScheduledProducer(
                        new CorePricingStatsProducer(corePricingStatsProvider, configuration),
                        getScheduledExecSupplier().get(), configuration.getMuleMetricCollectionInterval(),
                        configuration.getMuleMetricCollectionInterval(), true))
                        .endWith(new MeteringFactLogger(meteringLogWriter, configuration));
                corePricingStatsPipeline.start();
                corePricingStatsPipelineMap.put(appId, corePricingStatsPipeline);
            }
        }
    }

    /**
     * The app id is passed to the producer as well as to the environment step.
     */
    public void startMuleStatsMetricPipeline(final String appId, final MuleStatsProvider muleStatsProvider) {
        synchronized (pipelinesLock) {
            EventPipeline<Void> pipeline = muleStatsPipelineMap.get(appId);
            if (pipeline == null) {
                pipeline = EventPipeline.startWith(new ScheduledProducer(
                        new MuleStatsProducer(muleStatsProvider, appId, configuration),
                        getScheduledExecSupplier().get(), configuration.getMuleMetricCollectionInterval(),
                        configuration.getMuleMetricCollectionInterval(), true))
                        .continueWith(new EnvironmentProvider(configuration, appId))
                        .endWith(new JsonFactLogger(Metrics.MULE_STATS_METRIC,
                                new AbpMetricsCommonsProducer(configuration),
                                getScheduledExecSupplier().get(), configuration.getMuleMetricCollectionInterval(), metricLogWriterV2,
                                Metrics.BATCHER_SETTINGS_MAP, true));
                pipeline.start();
                muleStatsPipelineMap.put(appId, pipeline);
            }
        }
    }


    /**
     * Reads under the lock, like the payload check.
     */
    public boolean isMuleStatsMetricPipelinePresent(String appId) {
        synchronized (pipelinesLock) {
            return muleStatsPipelineMap.get(appId) != null;
        }
    }

    /**
     * Returns true only if a pipeline was removed and stopped.
     */
    public boolean stopMuleStatsMetricPipeline(String appId) {
        synchronized (pipelinesLock) {
            EventPipeline<?> pipeline = muleStatsPipelineMap.remove(appId);
            if (pipeline != null) {
                pipeline.stop();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Reads under the lock, like the other presence checks.
     */
    public boolean isCorePricingStatsMetricPipelinePresent(String appId) {
        synchronized (pipelinesLock) {
            return corePricingStatsPipelineMap.get(appId) != null;
        }
    }

    /**
     * Returns true only if a pipeline was removed and stopped.
     */
    public boolean stopCorePricingStatsMetricPipeline(String appId) {
        synchronized (pipelinesLock) {
            EventPipeline<?> pipeline = corePricingStatsPipelineMap.remove(appId);
            if (pipeline != null) {
                pipeline.stop();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Stops the shared inbound, outbound, custom and aux pipelines of the app. Front pipelines
     * from the create methods and API metric pipelines are not held here and are not stopped.
     */
    public void unregister(String appId) {
        synchronized (pipelinesLock) {
            // Each pipeline is removed before it is stopped, so no other thread can fetch it from
            // a map once its stop has begun.
            EventPipelineInfo<InvocationContext> inboundPipelineInfo = inboundCommonPipelineInfoMap.remove(appId);
            if (inboundPipelineInfo != null) {
                inboundPipelineInfo.getPipeline().stop();
            }
            EventPipeline<?> outboundPipeline = outboundCommonPipelineMap.remove(appId);
            if (outboundPipeline != null) {
                outboundPipeline.stop();
            }
            Map<String, EventPipeline<Fact>> customMetricPipelines = customPipelineMap.remove(appId);
            if (customMetricPipelines != null) {
                for (EventPipeline<Fact> p : customMetricPipelines.values()) {
                    p.stop();
                }
            }
            EventPipeline<InvocationContext> inboundAuxPipeline = inboundAuxPipelineMap.remove(appId);
            if (inboundAuxPipeline != null) {
                inboundAuxPipeline.stop();
            }
        }
        // Called after the block is left: each stop method takes the lock on its own, so these
        // removals are not atomic with the ones above, and a concurrent start may run in between.
        stopPayloadStatsMetricPipeline(appId);
        stopMuleStatsMetricPipeline(appId);
        stopCorePricingStatsMetricPipeline(appId);
    }
}
