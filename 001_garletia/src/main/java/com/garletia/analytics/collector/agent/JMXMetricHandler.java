/*
 * Takes batches of JVM metrics, turns each one into a MetricRecord through the parser, and sends
 * it, together with records derived from it, to one JSON fact logger that is built lazily and
 * shared. For each parsed record, pod CPU records go out first, but only when the pod CPU
 * environment values are valid. Operating-system copies of the mapped fields follow, and the
 * record itself goes last. After the whole batch, the handler also writes the operating-system
 * metrics from the provider. Tags are built once per handle call and shared by every record
 * written in that call. The pod CPU figures come from memoized suppliers, so the environment is
 * read only once for the life of the singleton.
 */
package com.garletia.analytics.collector.agent;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.analytics.collector.config.DeploymentType;
import com.garletia.analytics.collector.log.MetricRecord;
import com.garletia.analytics.collector.metrics.EnvironmentProvider;
import com.garletia.analytics.collector.metrics.JsonFactLogger;
import com.garletia.analytics.collector.metrics.Metrics;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.Fact;
import com.garletia.analytics.collector.util.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Named(value = "mule.agent.dias.jvm")
@Singleton
public class JMXMetricHandler extends AbstractMessageHandler implements InternalMessageHandler<ArrayList<Metric>> {
    private static final Logger LOGGER = LogManager.getLogger(JMXMetricHandler.class);
    private static final String OPERATING_SYSTEM_METRIC_NAME = "operatingsystem";
    static final String JVM_CPU_OPERATING_SYSTEM_METRIC_NAME = "jvm.cpu.operatingsystem";
    static final String POD_CPU_METRIC_FIELD = "pod_cpu";
    static final String CPU_METRIC_FIELD = "cpu";
    static final String POD_CPU_REQUEST_METRIC_FIELD = "pod_cpu_request";
    static final String POD_CPU_LIMIT_METRIC_FIELD = "pod_cpu_limit";
    static final String POD_CPU_LIMIT_ENV_VAR = "POD_CPU_LIMIT";
    static final String POD_CPU_REQUEST_ENV_VAR = "POD_CPU_REQUEST";
    /**
     * Only JVM fields listed here are copied into "operatingsystem" records, and each is renamed
     * to its value; for example "load_average" becomes "system_load_average", and a field missing
     * from the map is not copied.
     */
    private static final ImmutableMap<String, String> JVM_TO_OS_METRIC_CONVERSION_MAP =
            ImmutableMap.<String, String>builder()
                    .put("available_processors", "available_processors")
                    .put("load_average", "system_load_average")
                    .put("cpu", "process_cpu_load")
                    .put("total_physical_memory_size", "total_physical_memory_size")
                    .build();

    @Inject
    private JMXMetricParser jmxParser;
    @Inject
    private JMXOperatingSystemMetricProvider metricProvider;
    @Inject
    private RuntimeNumCoresService runtimeNumCoresService;

    /**
     * Memoized so that the logger is built on first use, which comes after injection has set
     * configuration. The writer is output for RTF deployments and v2LogWriter for every other
     * type.
     */
    private final Supplier<JsonFactLogger> jsonFactLoggerSupplier = Suppliers.memoize(
            new Supplier<JsonFactLogger>() {
                @Override
                public JsonFactLogger get() {
                    return new JsonFactLogger(
                            Metrics.SYSTEM_METRIC,
                            new EnvironmentProvider(configuration,
                                    configuration.overrideAppId(null)),
                            configuration.getScheduledExecutorService().get(),
                            configuration.getAggregationTimeInterval(),
                            configuration.getDeploymentType() == DeploymentType.RTF ?
                                    output : v2LogWriter, Metrics.BATCHER_SETTINGS_MAP);
                }
    });

    /**
     * These suppliers cache their first result, including the -1 sentinel, so a change to the
     * environment after the first read is not seen. The multiplier reads the limit supplier only
     * when it is first asked for a value, not while fields are being set up, so the order of
     * declaration does not matter.
     */
    Supplier<Double> podCpuRequestSupplier = Suppliers.memoize(podCpuRequestSupplier());
    Supplier<Double> podCpuMultiplierSupplier = Suppliers.memoize(podCpuMultiplierSupplier());
    Supplier<Double> podCpuLimitSupplier = Suppliers.memoize(podCpuLimitSupplier());

    @Override
    public boolean handle(ArrayList<Metric> message) {
        // A disabled handler or a null batch emits nothing and reports false.
        if (!isEnabled() || message == null)
        {
            return false;
        }

        // Built once here so that all records from this batch carry the same tags.
        List<Tuple<String, String>> tags = createSystemMetricTags();

        for (Metric metric : message) {
            parseAndWrite(metric, tags);
        }

        // Provider metrics are written under the fixed name "operatingsystem", after every metric
        // in the batch.
        for (MetricRecord record : metricProvider.getMetrics(tags)) {
            jsonFactLoggerSupplier.get().consume(new Event<Fact>(Fact.convert(record, OPERATING_SYSTEM_METRIC_NAME)));
        }

        return true;
    }

    private void parseAndWrite(Metric metric, List<Tuple<String, String>> tags) {
        Number value = metric.getValue();
        String name = metric.getName();

        // The try block covers parsing and every consume call. A failure skips the rest of the
        // output for this metric only, while records already consumed for it stay written and the
        // loop in handle moves on.
        try {
            MetricRecord record = jmxParser.parse(name, value, tags);
            // A null result means the parser produced no record for this name; the metric is
            // dropped without logging.
            if (null != record) {
                List<MetricRecord> podCpuMetric = generatePodCpuMetric(record);
                for (MetricRecord podCpuMetricRecord : podCpuMetric) {
                    jsonFactLoggerSupplier.get().consume(new Event<Fact>(Fact.convert(podCpuMetricRecord, podCpuMetricRecord.getName())));
                }

                List<MetricRecord> osRecords = generateOsMetric(record);
                for (MetricRecord osRecord : osRecords) {
                    jsonFactLoggerSupplier.get().consume(new Event<Fact>(Fact.convert(osRecord, osRecord.getName())));
                }

                jsonFactLoggerSupplier.get().consume(new Event<Fact>(Fact.convert(record, record.getName())));
            }
        } catch (Exception e) {
            // a metric that cannot be parsed is logged and skipped
            LOGGER.error(String.format("Unable to parse metric string '%s'", name), e);
        }
    }

    private List<MetricRecord> generatePodCpuMetric(MetricRecord metricRecord) {
        // A multiplier of -1 means one of the pod variables is missing or the limit could not be
        // parsed, so no pod records are produced.
        if (Objects.equals(podCpuMultiplierSupplier.get(), -1d)) {
            return Collections.EMPTY_LIST;
        }

        List<Tuple<String, String>> tags = metricRecord.getTags();
        List<Tuple<String, String>> values = metricRecord.getValues();
        List<MetricRecord> result = new ArrayList<>();

        for (Tuple<String, String> pair : values) {
            if (pair.first().equals(CPU_METRIC_FIELD)) {
                // Worked example: 4 cores and a limit of "500m" give a limit of 0.5 and a
                // multiplier of 8, so a cpu value of "0.1" becomes 0.8. A cpu value that is not
                // numeric throws here, and the exception is caught in parseAndWrite.
                double correctedCpuUsage = Double.parseDouble(pair.second()) * podCpuMultiplierSupplier.get();
                result.add(MetricRecord.create(JVM_CPU_OPERATING_SYSTEM_METRIC_NAME, tags, Collections.singletonList(Tuple.tuple(POD_CPU_METRIC_FIELD, String.valueOf(correctedCpuUsage)))));
                // The request is written as it was parsed, so it can be -1 when only the request
                // string fails to parse.
                result.add(MetricRecord.create(JVM_CPU_OPERATING_SYSTEM_METRIC_NAME, tags, Collections.singletonList(Tuple.tuple(POD_CPU_REQUEST_METRIC_FIELD, String.valueOf(podCpuRequestSupplier.get())))));
                result.add(MetricRecord.create(JVM_CPU_OPERATING_SYSTEM_METRIC_NAME, tags, Collections.singletonList(Tuple.tuple(POD_CPU_LIMIT_METRIC_FIELD, String.valueOf(podCpuLimitSupplier.get())))));
            }
        }

        return result;
    }

    /**
     * Both variables must be non-empty; if either is unset or empty, all three suppliers return
     * -1.
     */
    boolean arePodEnvVarsValid() {
        return StringUtils.isNotEmpty(System.getenv(POD_CPU_LIMIT_ENV_VAR)) &&
                StringUtils.isNotEmpty(System.getenv(POD_CPU_REQUEST_ENV_VAR));
    }

    private Supplier<Double> podCpuLimitSupplier() {
        return new Supplier<Double>() {
            @Override
            public Double get() {
                if (!arePodEnvVarsValid()) {
                    return -1d;
                }
                String podCpuLimit = System.getenv(POD_CPU_LIMIT_ENV_VAR);
                double parsedLimit = getFactor(podCpuLimit);
                // -1 is the value getFactor returns when it cannot parse the string.
                if (parsedLimit == -1) {
                    LOGGER.error("Invalid podCpuLimit value set in the environment: {}. Parsed limit value: {}",
                            podCpuLimit, parsedLimit);
                } else {
                    LOGGER.info("Pod Cpu Limit: {}. Parsed limit value: {}", podCpuLimit, parsedLimit);
                }

                return parsedLimit;
            }
        };
    }

    private Supplier<Double> podCpuRequestSupplier() {
        return new Supplier<Double>() {
            @Override
            public Double get() {
                // This supplier checks the same pair of variables as the limit supplier, so a
                // missing limit also makes the request -1.
                if (!arePodEnvVarsValid()) {
                    return -1d;
                }
                String podCpuReq = System.getenv(POD_CPU_REQUEST_ENV_VAR);
                double parsedRequest = getFactor(podCpuReq);
                if (parsedRequest == -1) {
                    LOGGER.error("Invalid podCpuReq value set in the environment: {}. Parsed request value: {}",
                            podCpuReq, parsedRequest);
                } else {
                    LOGGER.info("Pod Cpu Request Env Var Value: {}. Parsed request value: {}", podCpuReq, parsedRequest);
                }
                return parsedRequest;
            }
        };
    }

    private Supplier<Double> podCpuMultiplierSupplier() {
        return new Supplier<Double>() {
            @Override
            public Double get() {
                // The multiplier is the core count divided by the parsed limit; it turns a load
                // measured against all cores into one measured against the pod limit.
                int numCores = runtimeNumCoresService.getNumCores();
                double factor = podCpuLimitSupplier.get();
                if (factor != -1) {
                    LOGGER.info("Current pod cpu multiplier value = {}", numCores / factor);
                    return numCores / factor;
                }

                return -1d;
            }
        };
    }

    /**
     * A value containing "m" is read as millicores, using only the text before the first "m", so
     * "1500m" gives 1.5 and a bare "m" gives -1. Any other value is read as whole cores, so "2"
     * gives 2.0, and text that cannot be parsed gives -1.
     */
    private double getFactor(String podCpuLimit) {
        if (podCpuLimit.contains("m")) {
            double millicores = NumberUtils.toDouble(podCpuLimit.substring(0, podCpuLimit.indexOf('m')), -1);
            return millicores == -1 ? -1 : millicores / 1000.0d;
        }

        return NumberUtils.toDouble(podCpuLimit, -1);
    }

    /**
     * Each mapped field becomes its own record holding one value, and each keeps the tags of the
     * source record.
     */
    private List<MetricRecord> generateOsMetric(MetricRecord record) {
        List<Tuple<String, String>> tags = record.getTags();
        List<Tuple<String, String>> values = record.getValues();
        List<MetricRecord> result = new ArrayList<>();

        for (Tuple<String, String> pair : values) {
            String key = JVM_TO_OS_METRIC_CONVERSION_MAP.get(pair.first());
            if (key != null) {
                result.add(MetricRecord.create(OPERATING_SYSTEM_METRIC_NAME, tags, Collections.singletonList(Tuple.tuple(key, pair.second()))));
            }
        }

        return result;
    }

    private List<Tuple<String, String>> createSystemMetricTags() {
        // A new provider is made on every call. Only the dimension map of the first produced event
        // is used, so produce must return at least one event, or get(0) throws.
        EnvironmentProvider commonTagProducer = new EnvironmentProvider(configuration, configuration.overrideAppId(null));
        List<Event<Fact>> events = new ArrayList<>();
        events.addAll(commonTagProducer.produce());

        List<Tuple<String, String>> result = new ArrayList<>();
        for (Map.Entry<String, String> e : events.get(0).getValue().getDimensionMap().entrySet()) {
            result.add(Tuple.tuple(e.getKey(), e.getValue()));
        }

        return result;
    }

    /**
     * Flushes the batcher of the shared logger. If the logger does not exist yet, this call builds
     * it first.
     */
    void writeJsonBatcher() {
        jsonFactLoggerSupplier.get().writeBatcher();
    }
}
