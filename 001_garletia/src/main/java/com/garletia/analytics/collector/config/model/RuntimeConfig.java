/*
 * Top-level runtime configuration that groups the runtime identity, harvester settings, event
 * configs and aggregations, buffer and aggregation limits, four MetricLog slots, ApiMetrics and
 * AbpMetrics, a signature string and an ingestion map. Every field is nullable and every accessor
 * is a plain get or set with no defaulting, so consumers must handle null for each part. Nested
 * objects are held by reference, so changing one after retrieval changes this config.
 */
package com.garletia.analytics.collector.config.model;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class RuntimeConfig {
	@Nullable
	private RuntimeId id;
	/**
	 * Initialised to null explicitly, which is the same as leaving it unset.
	 */
	@Nullable
	private String customMetricsFormat = null;
	@Nullable
	private HarvesterConfig harvester;
	@Nullable
	private Boolean appsAgentEnabled;
	/**
	 * Lists are stored and returned as the same instance, never copied; an empty list and null are
	 * distinct states.
	 */
	@Nullable
	private List<EventConfig> eventConfigs;
	@Nullable
	private List<EventAggregation> eventAggregations;
	/**
	 * The four Integer limits carry no range checks, and unboxing an unset one to int throws
	 * NullPointerException.
	 */
	@Nullable
	private Integer prebufferMaxSize;
	@Nullable
	private Integer combinerMaxSize;
	@Nullable
	private Integer aggregationTimeInterval;
	@Nullable
	private Integer aggregationTopN;
	@Nullable
	private String otherValue;
	/**
	 * Four independent log slots; each may be null, and nothing stops the same MetricLog instance
	 * being assigned to more than one.
	 */
	@Nullable
	private MetricLog metricLog;
	@Nullable
	private MetricLog metricV2Log;
	@Nullable
	private MetricLog meterLog;
	@Nullable
	private MetricLog customMetricLog;
	/**
	 * ApiMetrics is itself all-nullable, so a present object can still have every setting unset.
	 */
	@Nullable
	private ApiMetrics apiMetrics;
	@Nullable
	private AbpMetrics abpMetrics;
	/**
	 * The value is stored and returned unchanged; nothing here computes or checks it.
	 */
	@Nullable
	private String _signature;

	/**
	 * The map is kept by reference, so later edits through the returned map affect this config.
	 */
	@Nullable
	private Map<String, String> ingestionConfig;

	@Nullable
	public Map<String, String> getIngestionConfig() {
		return ingestionConfig;
	}

	public void setIngestionConfig(@Nullable Map<String, String> ingestionConfig) {
		this.ingestionConfig = ingestionConfig;
	}

	@Nullable
	public String get_signature() {
		return _signature;
	}

	public void set_signature(@Nullable String _signature) {
		this._signature = _signature;
	}

	@Nullable
	public RuntimeId getId() {
		return id;
	}

	public void setId(@Nullable RuntimeId id) {
		this.id = id;
	}

	@Nullable
	public HarvesterConfig getHarvester() {
		return harvester;
	}

	public void setHarvester(@Nullable HarvesterConfig harvester) {
		this.harvester = harvester;
	}

	@Nullable
	public List<EventConfig> getEventConfigs() {
		return eventConfigs;
	}

	public void setEventConfigs(@Nullable List<EventConfig> eventConfigs) {
		this.eventConfigs = eventConfigs;
	}
	@Nullable
	public List<EventAggregation> getEventAggregations() {
		return eventAggregations;
	}
	public void setEventAggregations(@Nullable List<EventAggregation> eventAggregations) {
		this.eventAggregations = eventAggregations;
	}
	@Nullable
	public Integer getPrebufferMaxSize() {
		return prebufferMaxSize;
	}
	/**
	 * The parameter is named prebufferSize, but it fills prebufferMaxSize.
	 */
	public void setPrebufferMaxSize(@Nullable Integer prebufferSize) {
		this.prebufferMaxSize = prebufferSize;
	}
	@Nullable
	public Integer getCombinerMaxSize() {
		return combinerMaxSize;
	}
	public void setCombinerMaxSize(@Nullable Integer combinerMaxSize) {
		this.combinerMaxSize = combinerMaxSize;
	}
	@Nullable
	public Integer getAggregationTimeInterval() {
		return aggregationTimeInterval;
	}
	public void setAggregationTimeInterval(@Nullable Integer aggregationTimeInterval) {
		this.aggregationTimeInterval = aggregationTimeInterval;
	}
	@Nullable
	public Integer getAggregationTopN() {
		return aggregationTopN;
	}
	public void setAggregationTopN(@Nullable Integer aggregationTopN) {
		this.aggregationTopN = aggregationTopN;
	}
	@Nullable
	public String getOtherValue() {
		return otherValue;
	}
	public void setOtherValue(@Nullable String otherValue) {
		this.otherValue = otherValue;
	}
	@Nullable
	public MetricLog getMetricLog() {
	    return metricLog;
	}
	public void setMetricLog(@Nullable MetricLog metricLog) {
	    this.metricLog = metricLog;
	}
	@Nullable
    public MetricLog getMetricV2Log() {
        return metricV2Log;
    }
    public void setMetricV2Log(@Nullable MetricLog metricV2Log) {
        this.metricV2Log = metricV2Log;
    }
    @Nullable
    public MetricLog getMeterLog() {
        return meterLog;
    }
    public void setMeterLog(@Nullable MetricLog meterLog) {
        this.meterLog = meterLog;
    }
    @Nullable
    public MetricLog getCustomMetricLog() {
        return customMetricLog;
    }
    public void setCustomMetricLog(@Nullable MetricLog customMetricLog) {
        this.customMetricLog = customMetricLog;
    }
    @Nullable
	public ApiMetrics getApiMetrics() {
		return apiMetrics;
	}
	public void setApiMetrics(@Nullable ApiMetrics apiMetrics) {
		this.apiMetrics = apiMetrics;
	}
	@Nullable
	public AbpMetrics getAbpMetrics() {
		return abpMetrics;
	}
	public void setAbpMetrics(@Nullable AbpMetrics abpMetrics) {
		this.abpMetrics = abpMetrics;
	}
	@Nullable
	public String getCustomMetricsFormat() {
		return customMetricsFormat;
	}
	public void setCustomMetricsFormat(@Nullable String customMetricsFormat) {
		this.customMetricsFormat = customMetricsFormat;
	}

	/**
	 * Three states: true, false, or null when never set.
	 */
	@Nullable
	public Boolean getAppsAgentEnabled() {
		return appsAgentEnabled;
	}
	public void setAppsAgentEnabled(@Nullable Boolean appsAgentEnabled) {
		this.appsAgentEnabled = appsAgentEnabled;
	}
}
