/*
 * Defines the string names the metrics collector shares: event type names, dimension tags and
 * metric fields. From them it builds one FactMeta per event type, plus the per-type batcher
 * settings that MetricEventUtils.convert looks up by type name. The static block builds all
 * FactMeta values and the settings map once, when the class is initialised. The API and system
 * types start from private helper builders, and a public helper starts custom metric types. A
 * separate set of names answers shouldExclude by exact, case-sensitive match.
 */
package com.garletia.analytics.collector.metrics;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.garletia.analytics.collector.pipeline.FactMeta;

import java.util.HashSet;

public class Metrics {

  private Metrics() {
    // constants holder
  }

  /**
   * Event type names: each FactMeta below is built with one of these, and convert uses the same
   * string as the key into BATCHER_SETTINGS_MAP, so a type's name and its settings key must match
   * exactly.
   */
  public static final String INBOUND_METRIC_NAME = "app_inbound_metric";
  public static final String OUTBOUND_METRIC_NAME = "app_outbound_metric";
  public static final String APPSTATS_METRIC_NAME = "app_stats";
  /**
   * custom_metric has an entry in BATCHER_SETTINGS_MAP but no FactMeta built in this class;
   * customMetricsBaseBuilder takes the event type as a parameter instead.
   */
  public static final String CUSTOM_METRIC_NAME = "custom_metric";

  public static final String API_RAW_METRIC_NAME = "api_raw_metric";
  public static final String API_SUMMARY_METRIC_NAME = "api_summary_metric";
  public static final String API_CLIENT_IP_METRIC_NAME = "api_client_ip_metric";
  public static final String API_PATH_METRIC_NAME = "api_path_metric";
  public static final String API_COUNTRY_METRIC_NAME = "api_country_metric";
  /**
   * convert compares the fact type name against this value to keep metric_name among the event
   * values for system metrics.
   */
  public static final String SYSTEM_METRIC_NAME = "system_metric";
  public static final String PAYLOADSTATS_METRIC_NAME = "payload_stats";
  public static final String MULESTATS_METRIC_NAME = "mule_stats";
  public static final String CORE_PRICING_METRIC_NAME = "core_pricing";

  /**
   * Dimension tag names, used both as builder dimensions and as members of the batcher tag sets;
   * convert sends a tag listed in a type's commons set to commons before any other check.
   */
  public static final String FLOW_ID_TAG = "flow_id";
  public static final String ENDPOINT_TYPE_TAG = "endpoint_type";
  public static final String RESPONSE_TYPE_TAG = "response_type";

  public static final String ID_TAG = "id";
  public static final String APP_ID_TAG = "app_id";
  public static final String ASSET_ID_TAG = "asset_id";
  public static final String MASTER_ORG_ID_TAG = "master_org_id";
  public static final String ORG_ID_TAG = "org_id";
  public static final String ENV_ID_TAG = "env_id";
  public static final String CLUSTER_ID_TAG = "cluster_id";
  public static final String SERVER_ID_TAG = "server_id";
  public static final String WORKER_ID_TAG = "worker_id";
  public static final String PROTOCOL_TAG = "protocol";
  public static final String CLIENT_ID_TAG = "client_id";
  public static final String CLIENT_APP_TAG = "client_app";
  public static final String REMOTE_HOST_TAG = "remote_host";
  public static final String REMOTE_PORT_TAG = "remote_port";
  public static final String ENDPOINT_TAG = "endpoint";
  public static final String OPERATION_TAG = "operation";
  public static final String HOST_HEADER_TAG = "host_header";
  public static final String SOURCE_HASH_TAG = "source_hash";
  public static final String DEPLOYMENT_TYPE_TAG = "deployment_type";
  public static final String DEPLOYMENT_HASH_TAG = "deployment_hash";
  public static final String PUBLIC_IP_TAG = "public_ip";
  /**
   * is_prod is declared as a dimension only by customMetricsBaseBuilder.
   */
  public static final String IS_PRODUCTION = "is_prod";
  /**
   * convert treats a dimension with this name as the custom metric name rather than an ordinary
   * value, unless the type lists it as common; only the custom_metric settings list it so.
   */
  public static final String METRIC_NAME_TAG = "metric_name";
  public static final String FACTS_FIELD = "facts";
  public static final String MESSAGE_ID_TAG = "message_id";
  public static final String HTTP_PATH_TAG = "path";
  public static final String HTTP_METHOD_TAG = "method";
  public static final String USER_AGENT_TAG = "user_agent";
  public static final String STATUS_CODE_TAG = "status_code";
  public static final String API_ID_TAG = "api_id";
  public static final String API_VERSION_ID_TAG = "api_version_id";
  public static final String API_NAME_TAG = "api_name";
  public static final String API_VERSION_TAG = "api_version";
  public static final String API_INSTANCE_LABEL_TAG = "api_instance_label";

  public static final String POLICY_ID_TAG = "policy_id";
  public static final String POLICY_NAME_TAG = "policy_name";

  public static final String POLICY_OUTCOME_TAG = "policy_outcome";

  public static final String POLICY_VIOLATION_TAG = "policy_violation";
  public static final String REQUEST_DISPOSITION_TAG = "request_disposition";
  public static final String COUNTRY_TAG = "country";

  /**
   * Declared as a long metric for the raw API, system and app stats types, so an _time value
   * passes the metric filter for those three types only.
   */
  public static final String EVENT_TIME_FIELD = "_time";

  /**
   * response_time and responseTime are separate keys: the invocation and API types declare the
   * first and app_stats the second, so a value reported under one name does not pass the other
   * type's filter.
   */
  public static final String RESPONSE_TIME_FIELD = "response_time";
  public static final String RESPONSE_TIME = "responseTime";
  public static final String TIMESTAMP_FIELD = "timestamp";
  public static final String MESSAGE_COUNT_FIELD = "messageCount";
  public static final String ERROR_COUNT_FIELD = "errorCount";

  public static final String AVG_RESPONSE_TIME_FIELD = "avg_response_time";
  /**
   * Contains a dot, so convert matches it by its prefix response_time; it is kept for any type
   * that declares response_time as a long metric, such as the invocation and API types.
   */
  public static final String RESPONSE_TIME_COUNT_FIELD = "response_time.count";
  public static final String AVG_REQUEST_COUNT_FIELD = "avg_request_count";
  public static final String REQUEST_SIZE_FIELD = "request_size";
  public static final String RESPONSE_SIZE_FIELD = "response_size";
  public static final String API_LIST_TAG = "api_ids";
  public static final String MULE_VERSION_TAG = "mule_ver";
  public static final String COLLECTOR_VERSION_TAG = "ua_ver";

  public static final String APP_SESSION_TAG = "app_session";

  public static final String PAYLOAD_COMPONENT_TYPE_TAG = "component";
  public static final String PAYLOAD_COMPONENT_LOCATION_TAG = "location";

  public static final String PAYLOAD_INVOCATION_COUNT_FIELD = "invocation_count";
  public static final String PAYLOAD_INPUT_COUNT_FIELD = "input_count";
  public static final String PAYLOAD_OUTPUT_COUNT_FIELD = "output_count";
  public static final String PAYLOAD_INPUT_SIZE_FIELD = "input_size";
  public static final String PAYLOAD_OUTPUT_SIZE_FIELD = "output_size";

  /**
   * Snake_case forms of the message and error counts; the stats type built below declares these,
   * while app_stats declares the camelCase MESSAGE_COUNT_FIELD and ERROR_COUNT_FIELD.
   */
  public static final String MULESTATS_MESSAGE_COUNT_FIELD = "message_count";
  public static final String MULESTATS_ERROR_COUNT_FIELD = "error_count";

  /**
   * usage_count, flow_count and flow_count_pilot are declared as long metrics of core_pricing,
   * alongside timestamp.
   */
  public static final String CORE_PRICING_STATS_USAGE_COUNT_FIELD = "usage_count";
  public static final String CORE_PRICING_STATS_PUBLIC_USAGE_COUNT = "public_usage_count";
  public static final String CORE_PRICING_STATS_FLOW_COUNT = "flow_count";
  public static final String CORE_PRICING_STATS_FLOW_COUNT_PILOT = "flow_count_pilot";
  public static final String CORE_PRICING_BILLABLE = "billable";

  // Runtime system metrics
  public static final String AVAILABLE_PROCESSORS = "available_processors";
  /**
   * These names are declared in systemMetricsBaseBuilder; cpu and load readings are doubles,
   * counters and sizes are longs, and convert checks longs and doubles separately, so a value is
   * kept only when reported as the matching kind.
   */
  public static final String CPU = "cpu";
  public static final String POD_CPU_VAR = "pod_cpu";
  public static final String POD_CPU_LIMIT_VAR = "pod_cpu_limit";
  public static final String POD_CPU_REQUEST_VAR = "pod_cpu_request";
  public static final String LOAD_AVERAGE = "load_average";
  public static final String TOTAL_PHYSICAL_MEMORY_SIZE = "total_physical_memory_size";

  // Java MEM
  public static final String CLASSES_LOADED = "classes_loaded";
  public static final String CLASSES_LOADED_TOTAL = "classes_loaded_total";
  public static final String CLASSES_UNLOADED = "classes_unloaded";
  public static final String COMMITTED_MEMORY = "committed_memory";
  /**
   * The G1 old and young generation counts and times are declared as double metrics, while the
   * mark-sweep and ParNew ones are declared as longs.
   */
  public static final String GCG1_OLD_GENERATION_COLLECTION_COUNT = "gc_g1_old_generation_collection_count";
  public static final String GCG1_OLD_GENERATION_COLLECTION_TIME = "gc_g1_old_generation_collection_time";
  public static final String GCG1_YOUNG_GENERATION_COLLECTION_COUNT = "gc_g1_young_generation_collection_count";
  public static final String GCG1_YOUNG_GENERATION_COLLECTION_TIME = "gc_g1_young_generation_collection_time";
  public static final String GCG1_MARKSWEEP_COLLECTION_COUNT = "gc_marksweep_collection_count";
  public static final String GCG1_MARKSWEEP_COLLECTION_TIME = "gc_marksweep_collection_time";
  public static final String GC_PARNEW_COLLECTION_COUNT = "gc_parnew_collection_count";
  public static final String GC_PARNEW_COLLECTION_TIME = "gc_parnew_collection_time";
  public static final String HEAP_COMMITTED = "heap_committed";
  public static final String HEAP_TOTAL = "heap_total";
  public static final String HEAP_USED = "heap_used";
  public static final String INIT_MEMORY = "init_memory";
  public static final String JAVA_UPTIME = "jvm_uptime";
  public static final String MAX_MEMORY = "max_memory";
  public static final String THREAD_COUNT = "thread_count";
  public static final String USED_MEMORY = "used_memory";

  public static final String COMMITTED_VIRTUAL_MEMORY_SIZE = "commited_virtual_memory_size";
  public static final String FREE_PHYSICAL_MEMORY_SIZE = "free_physical_memory_size";
  public static final String FREE_SWAP_SPACE_SIZE = "free_swap_space_size";
  public static final String PROCESS_CPU_LOAD = "process_cpu_load";
  public static final String PROCESS_CPU_TIME = "process_cpu_time";
  public static final String SYSTEM_CPU_LOAD = "system_cpu_load";
  public static final String SYSTEM_LOAD_AVERAGE = "system_load_average";
  public static final String TOTAL_SWAP_SPACE_SIZE = "total_swap_space_size";

  // Host Jvm Args
  public static final String JVM_ARGUMENTS_CATEGORY = "jvm.arguments";
  /**
   * xmx and xms are declared as long metrics of the system type.
   */
  public static final String JVM_ARGUMENTS_XMX = "xmx";
  public static final String JVM_ARGUMENTS_XMS = "xms";

  /**
   * Per-type fact metadata, assigned once in the static block below; each holds the dimension and
   * metric names that convert uses to filter a fact of that type.
   */
  public static final FactMeta INBOUND_INVOCATION;
  public static final FactMeta OUTBOUND_INVOCATION;
  public static final FactMeta API_RAW_METRIC;
  public static final FactMeta API_SUMMARY_METRIC;
  public static final FactMeta API_CLIENT_IP_METRIC;
  public static final FactMeta API_PATH_METRIC;
  public static final FactMeta API_COUNTRY_METRIC;
  public static final FactMeta SYSTEM_METRIC;
  public static final FactMeta PAYLOAD_STATS_METRIC;
  public static final FactMeta MULE_STATS_METRIC;
  public static final FactMeta CORE_PRICING_STATS_METRIC;
  public static final FactMeta APP_STATS_METRIC;

  /**
   * Keyed by event type name; convert treats any type missing here, such as core_pricing, as
   * non-nested with empty tag sets.
   */
  public static final ImmutableMap<String, BatcherSettings> BATCHER_SETTINGS_MAP;


  static {
    // Static blocks and field initialisers run in source order, so OUTBOUND_EXCLUDES, declared
    // after this block, is still null here and must not be used inside it; the String constants
    // are compile-time constants and can be used. Inbound has only app_id as a common tag, so the
    // dimensions declared here stay in event values.
    INBOUND_INVOCATION = new FactMeta.Builder(INBOUND_METRIC_NAME)
            .addRetainingDimension(FLOW_ID_TAG)
            .addRetainingDimension(ENDPOINT_TYPE_TAG)
            .addRetainingDimension(RESPONSE_TYPE_TAG)
            .addRetainingDimension(PROTOCOL_TAG)
            .addRetainingDimension(HOST_HEADER_TAG)
            .addRetainingDimension(SOURCE_HASH_TAG)
            .addCollapsibleDimension(CLIENT_ID_TAG)
            .addCollapsibleDimension(REMOTE_HOST_TAG)
            .addCollapsibleDimension(ENDPOINT_TAG)
            .addCollapsibleDimension(OPERATION_TAG)
            .addLongMetric(RESPONSE_TIME_FIELD)
            .addLongMetric(AVG_RESPONSE_TIME_FIELD)
            .addLongMetric(AVG_REQUEST_COUNT_FIELD).build();

    // Outbound adds remote_port and leaves out host_header, source_hash and client_id compared
    // with inbound.
    OUTBOUND_INVOCATION = new FactMeta.Builder(OUTBOUND_METRIC_NAME)
            .addRetainingDimension(FLOW_ID_TAG)
            .addRetainingDimension(ENDPOINT_TYPE_TAG)
            .addRetainingDimension(RESPONSE_TYPE_TAG)
            .addRetainingDimension(PROTOCOL_TAG)
            .addRetainingDimension(REMOTE_PORT_TAG)
            .addCollapsibleDimension(REMOTE_HOST_TAG)
            .addCollapsibleDimension(ENDPOINT_TAG)
            .addCollapsibleDimension(OPERATION_TAG)
            .addLongMetric(RESPONSE_TIME_FIELD)
            .addLongMetric(AVG_RESPONSE_TIME_FIELD)
            .addLongMetric(AVG_REQUEST_COUNT_FIELD).build();

    // Each call to apiMetricsBaseBuilder makes a new builder, so the additions here apply only to
    // the raw type. Raw keeps remote_host, path and country as retaining dimensions, where the
    // client IP, path and country types add them as collapsible.
    API_RAW_METRIC = apiMetricsBaseBuilder(API_RAW_METRIC_NAME)
            .addRetainingDimension(HTTP_PATH_TAG)
            .addRetainingDimension(USER_AGENT_TAG)
            .addRetainingDimension(CLIENT_APP_TAG)
            .addRetainingDimension(REMOTE_HOST_TAG)
            .addRetainingDimension(API_INSTANCE_LABEL_TAG)
            .addRetainingDimension(COUNTRY_TAG)
            .addRetainingDimension(MESSAGE_ID_TAG)
            .addLongMetric(EVENT_TIME_FIELD)
            .build();

    // The summary type uses the shared API dimensions and metrics with nothing added.
    API_SUMMARY_METRIC = apiMetricsBaseBuilder(API_SUMMARY_METRIC_NAME)
            .build();

    API_CLIENT_IP_METRIC = apiMetricsBaseBuilder(API_CLIENT_IP_METRIC_NAME)
            .addCollapsibleDimension(REMOTE_HOST_TAG)
            .build();

    API_PATH_METRIC = apiMetricsBaseBuilder(API_PATH_METRIC_NAME)
            .addCollapsibleDimension(HTTP_PATH_TAG)
            .build();

    API_COUNTRY_METRIC = apiMetricsBaseBuilder(API_COUNTRY_METRIC_NAME)
            .addCollapsibleDimension(COUNTRY_TAG)
            .build();

    // The system type has empty tag sets in BATCHER_SETTINGS_MAP, so none of its dimensions go to
    // commons. metric_name reaches event values through convert's system-metric case, which runs
    // before the retaining-dimension check.
    SYSTEM_METRIC = systemMetricsBaseBuilder().addLongMetric(Metrics.EVENT_TIME_FIELD).build();

    // app_id and app_session are declared as retaining dimensions here and also listed as batcher
    // commons; because convert checks commons first, both go to commons and not to event values.
    PAYLOAD_STATS_METRIC = new FactMeta.Builder(PAYLOADSTATS_METRIC_NAME)
            .addRetainingDimension(APP_ID_TAG)
            .addRetainingDimension(APP_SESSION_TAG)
            .addRetainingDimension(PAYLOAD_COMPONENT_TYPE_TAG)
            .addRetainingDimension(PAYLOAD_COMPONENT_LOCATION_TAG)
            .addLongMetric(PAYLOAD_INVOCATION_COUNT_FIELD)
            .addLongMetric(PAYLOAD_INPUT_COUNT_FIELD)
            .addLongMetric(PAYLOAD_OUTPUT_COUNT_FIELD)
            .addLongMetric(PAYLOAD_INPUT_SIZE_FIELD)
            .addLongMetric(PAYLOAD_OUTPUT_SIZE_FIELD)
            .build();

    // This type has no entry in BATCHER_SETTINGS_MAP, so convert treats it as non-nested with no
    // commons, and app_id and app_session remain event values.
    MULE_STATS_METRIC = new FactMeta.Builder(MULESTATS_METRIC_NAME)
            .addRetainingDimension(APP_ID_TAG)
            .addRetainingDimension(APP_SESSION_TAG)
            .addLongMetric(MULESTATS_MESSAGE_COUNT_FIELD)
            .addLongMetric(MULESTATS_ERROR_COUNT_FIELD)
            .build();

    // core_pricing also has no batcher entry, so all six of its retaining dimensions, including
    // org_id and env_id, stay in event values. timestamp is declared here as a long metric, not as
    // a dimension.
    CORE_PRICING_STATS_METRIC = new FactMeta.Builder(CORE_PRICING_METRIC_NAME)
            .addRetainingDimension(ID_TAG)
            .addRetainingDimension(MASTER_ORG_ID_TAG)
            .addRetainingDimension(ORG_ID_TAG)
            .addRetainingDimension(ENV_ID_TAG)
            .addRetainingDimension(ASSET_ID_TAG)
            .addRetainingDimension(WORKER_ID_TAG)
            .addLongMetric(TIMESTAMP_FIELD)
            .addLongMetric(CORE_PRICING_STATS_USAGE_COUNT_FIELD)
            .addLongMetric(CORE_PRICING_STATS_FLOW_COUNT)
            .addLongMetric(CORE_PRICING_STATS_FLOW_COUNT_PILOT)
            .build();

    // app_id is not among this type's dimensions, but its batcher entry lists app_id as common,
    // and convert's commons check does not depend on the metadata, so app_id still goes to
    // commons.
    APP_STATS_METRIC = new FactMeta.Builder(APPSTATS_METRIC_NAME)
        .addRetainingDimension(PUBLIC_IP_TAG)
        .addRetainingDimension(MULE_VERSION_TAG)
        .addRetainingDimension(COLLECTOR_VERSION_TAG)
        .addRetainingDimension(DEPLOYMENT_HASH_TAG)
        .addRetainingDimension(API_LIST_TAG)
        .addLongMetric(MESSAGE_COUNT_FIELD)
        .addLongMetric(ERROR_COUNT_FIELD)
        .addLongMetric(RESPONSE_TIME)
        .addLongMetric(EVENT_TIME_FIELD)
        .build();

    // ImmutableMap.Builder.build throws IllegalArgumentException on a repeated key, so each type
    // name may be put only once. custom_metric is the only entry built with true and the only one
    // listing metric_name. The five API types share the same two sets, with api_version_id in
    // both.
    BATCHER_SETTINGS_MAP = ImmutableMap.<String, BatcherSettings>builder()
            .put(API_RAW_METRIC_NAME, new BatcherSettings(false,
                    Sets.newHashSet(APP_ID_TAG, API_ID_TAG, API_VERSION_ID_TAG),
                    Sets.newHashSet(API_VERSION_ID_TAG)))
            .put(API_SUMMARY_METRIC_NAME,  new BatcherSettings(false,
                    Sets.newHashSet(APP_ID_TAG, API_ID_TAG, API_VERSION_ID_TAG),
                    Sets.newHashSet(API_VERSION_ID_TAG)))
            .put(API_CLIENT_IP_METRIC_NAME, new BatcherSettings(false,
                    Sets.newHashSet(APP_ID_TAG, API_ID_TAG, API_VERSION_ID_TAG),
                    Sets.newHashSet(API_VERSION_ID_TAG)))
            .put(API_PATH_METRIC_NAME, new BatcherSettings(false,
                    Sets.newHashSet(APP_ID_TAG, API_ID_TAG, API_VERSION_ID_TAG),
                    Sets.newHashSet(API_VERSION_ID_TAG)))
            .put(API_COUNTRY_METRIC_NAME, new BatcherSettings(false,
                    Sets.newHashSet(APP_ID_TAG, API_ID_TAG, API_VERSION_ID_TAG),
                    Sets.newHashSet(API_VERSION_ID_TAG)))
            .put(SYSTEM_METRIC_NAME, new BatcherSettings(false,
                    new HashSet<>(),
                    new HashSet<>()))
            .put(CUSTOM_METRIC_NAME, new BatcherSettings(true,
                    Sets.newHashSet(METRIC_NAME_TAG, APP_ID_TAG),
                    new HashSet<>()))
            .put(PAYLOADSTATS_METRIC_NAME, new BatcherSettings(false,
                    Sets.newHashSet(APP_ID_TAG, APP_SESSION_TAG),
              new HashSet<>()))
            .put(INBOUND_METRIC_NAME, new BatcherSettings(
                    false,
                    Sets.newHashSet(APP_ID_TAG),
                    new HashSet<>()))
            .put(OUTBOUND_METRIC_NAME, new BatcherSettings(
                    false,
                    Sets.newHashSet(APP_ID_TAG),
                    new HashSet<>()))
            .put(APPSTATS_METRIC_NAME, new BatcherSettings(
                    false,
                    Sets.newHashSet(APP_ID_TAG),
                    new HashSet<>()))
            .build();
  }

  /**
   * Matched with equals, so case and hyphens must agree exactly: Json is excluded but json or JSON
   * are not.
   */
  private static final ImmutableSet<String> OUTBOUND_EXCLUDES = ImmutableSet.of(
          "Apikit",
          "Apikit-soap",
          "Extension",
          "Scripting",
          "Signature",
          "Json",
          "Xml",
          "Proxy",
          "Vm",
          "Raml-validator",
          "Validation",
          "Java",
          "Generated",
          "Json-logger",
          "Min-log",
          "Jsonloggermodule",
          "Security",
          "Cors",
          "Processors",
          "Xml-module",
          "Compression",
          "Custom-metrics");

  /**
   * Answers by set membership alone; any type not listed returns false.
   */
  public static boolean shouldExclude(final String type) {
    return OUTBOUND_EXCLUDES.contains(type);
  }

  /**
   * Shared base for the five API types: twenty retaining dimensions and three long metrics,
   * returned unbuilt so each caller can add its own before build.
   */
  private static FactMeta.Builder apiMetricsBaseBuilder(String metricName) {
    return new FactMeta.Builder(metricName)
            .addRetainingDimension(DEPLOYMENT_TYPE_TAG)
            .addRetainingDimension(ORG_ID_TAG)
            .addRetainingDimension(ENV_ID_TAG)
            .addRetainingDimension(WORKER_ID_TAG)
            .addRetainingDimension(CLUSTER_ID_TAG)
            .addRetainingDimension(SERVER_ID_TAG)
            .addRetainingDimension(PUBLIC_IP_TAG)
            .addRetainingDimension(API_ID_TAG)
            .addRetainingDimension(API_VERSION_ID_TAG)
            .addRetainingDimension(API_NAME_TAG)
            .addRetainingDimension(API_VERSION_TAG)
            .addRetainingDimension(POLICY_ID_TAG)
            .addRetainingDimension(POLICY_NAME_TAG)
            .addRetainingDimension(POLICY_OUTCOME_TAG)
            .addRetainingDimension(REQUEST_DISPOSITION_TAG)
            .addRetainingDimension(HTTP_METHOD_TAG)
            .addRetainingDimension(STATUS_CODE_TAG)
            .addRetainingDimension(CLIENT_ID_TAG)
            .addRetainingDimension(APP_ID_TAG)
            .addRetainingDimension(FLOW_ID_TAG)
            .addLongMetric(RESPONSE_TIME_FIELD)
            .addLongMetric(RESPONSE_SIZE_FIELD)
            .addLongMetric(REQUEST_SIZE_FIELD);
  }

  /**
   * metric_name is the only dimension declared here; the rest are metric names split into longs
   * and doubles, and the caller adds _time before building.
   */
  private static FactMeta.Builder systemMetricsBaseBuilder() {
    return new FactMeta.Builder(SYSTEM_METRIC_NAME)
            .addRetainingDimension(METRIC_NAME_TAG)
            // HOST JVM ARGUMENTS
            .addLongMetric(JVM_ARGUMENTS_XMX)
            .addLongMetric(JVM_ARGUMENTS_XMS)

            // Runtime system metrics
            .addLongMetric(AVAILABLE_PROCESSORS)

            // Java MEM
            .addLongMetric(CLASSES_LOADED)
            .addLongMetric(CLASSES_LOADED_TOTAL)
            .addLongMetric(CLASSES_UNLOADED)
            .addLongMetric(COMMITTED_VIRTUAL_MEMORY_SIZE)
            .addLongMetric(COMMITTED_MEMORY)
            .addLongMetric(FREE_PHYSICAL_MEMORY_SIZE)
            .addLongMetric(FREE_SWAP_SPACE_SIZE)
            .addLongMetric(GCG1_MARKSWEEP_COLLECTION_COUNT)
            .addLongMetric(GCG1_MARKSWEEP_COLLECTION_TIME)
            .addLongMetric(GC_PARNEW_COLLECTION_COUNT)
            .addLongMetric(GC_PARNEW_COLLECTION_TIME)
            .addLongMetric(HEAP_COMMITTED)
            .addLongMetric(HEAP_TOTAL)
            .addLongMetric(HEAP_USED)
            .addLongMetric(INIT_MEMORY)
            .addLongMetric(JAVA_UPTIME)
            .addLongMetric(MAX_MEMORY)
            .addLongMetric(PROCESS_CPU_TIME)
            .addLongMetric(THREAD_COUNT)
            .addLongMetric(TOTAL_PHYSICAL_MEMORY_SIZE)
            .addLongMetric(TOTAL_SWAP_SPACE_SIZE)
            .addLongMetric(USED_MEMORY)

            .addDoubleMetric(CPU)
            .addDoubleMetric(POD_CPU_VAR)
            .addDoubleMetric(POD_CPU_LIMIT_VAR)
            .addDoubleMetric(POD_CPU_REQUEST_VAR)
            .addDoubleMetric(LOAD_AVERAGE)
            .addDoubleMetric(GCG1_OLD_GENERATION_COLLECTION_COUNT)
            .addDoubleMetric(GCG1_OLD_GENERATION_COLLECTION_TIME)
            .addDoubleMetric(GCG1_YOUNG_GENERATION_COLLECTION_COUNT)
            .addDoubleMetric(GCG1_YOUNG_GENERATION_COLLECTION_TIME)
            .addDoubleMetric(PROCESS_CPU_LOAD)
            .addDoubleMetric(SYSTEM_CPU_LOAD)
            .addDoubleMetric(SYSTEM_LOAD_AVERAGE);
  }

    /**
     * Public, unlike the other two builders, and takes the event type from the caller, so the
     * FactMeta carries whatever name is passed. It declares metric_name, is_prod and facts as
     * retaining dimensions and adds no metrics itself.
     */
    public static FactMeta.Builder customMetricsBaseBuilder(String eventType) {
      return new FactMeta.Builder(eventType)
          .addRetainingDimension(METRIC_NAME_TAG)
          .addRetainingDimension(IS_PRODUCTION)
          .addRetainingDimension(FACTS_FIELD);
    }
}
