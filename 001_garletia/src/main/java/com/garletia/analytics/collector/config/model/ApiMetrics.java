/*
 * Mutable holder for API-metrics settings: the raw metric log, a level string, enable switches
 * with matching sampling sizes, and a country database location with its checksum. Every field
 * starts null and each setter stores its argument as given. So null means the value was never set,
 * and callers must supply their own defaults.
 */
package com.garletia.analytics.collector.config.model;

import javax.annotation.Nullable;

@Nullable
public class ApiMetrics {
    /**
     * A present MetricLog replaces null strings with empty ones through its setters, but this
     * reference itself may stay null.
     */
    @Nullable
    private MetricLog rawApiMetricLog;
    /**
     * The level is a free string; no set of allowed values is checked here.
     */
    @Nullable
    private String apiMetricsLevel;
    /**
     * The enable switches are boxed Boolean with three states; unboxing an unset one into boolean
     * throws NullPointerException.
     */
    @Nullable
    private Boolean rawApiMetricEnabled;
    @Nullable
    private Boolean clientIpMetricEnabled;
    /**
     * Sampling sizes are not range-checked here, so zero or negative values are kept as stored.
     */
    @Nullable
    private Integer clientIpSamplingSize;
    @Nullable
    private Boolean pathMetricEnabled;
    @Nullable
    private Integer pathSamplingSize;
    @Nullable
    private Boolean countryMetricEnabled;
    @Nullable
    private Integer countrySamplingSize;
    /**
     * URL and checksum are set independently; nothing here requires both to be present together.
     */
    @Nullable
    private String countryDbDownloadUrl;
    @Nullable
    private String countryDbChecksum;
    
    @Nullable
    public MetricLog getRawApiMetricLog() {
        return rawApiMetricLog;
    }
    @Nullable
    public String getApiMetricsLevel() {
        return apiMetricsLevel;
    }
    @Nullable
    public Boolean getRawApiMetricEnabled() {
        return rawApiMetricEnabled;
    }
    @Nullable
    public Boolean getClientIpMetricEnabled() {
        return clientIpMetricEnabled;
    }
    @Nullable
    public Integer getClientIpSamplingSize() {
        return clientIpSamplingSize;
    }
    @Nullable
    public Boolean getPathMetricEnabled() {
        return pathMetricEnabled;
    }
    @Nullable
    public Integer getPathSamplingSize() {
        return pathSamplingSize;
    }
    @Nullable
    public Boolean getCountryMetricEnabled() {
        return countryMetricEnabled;
    }
    @Nullable
    public Integer getCountrySamplingSize() {
        return countrySamplingSize;
    }
    @Nullable
    public String getCountryDbDownloadUrl() {
        return countryDbDownloadUrl;
    }
    @Nullable
    public String getCountryDbChecksum() {
        return countryDbChecksum;
    }
    /**
     * Setters do plain assignment with no null replacement, unlike the setters of MetricLog and
     * HarvesterConfig.
     */
    public void setRawApiMetricLog(@Nullable MetricLog rawApiMetricLog) {
        this.rawApiMetricLog = rawApiMetricLog;
    }
    public void setApiMetricsLevel(@Nullable String apiMetricsLevel) {
        this.apiMetricsLevel = apiMetricsLevel;
    }
    public void setRawApiMetricEnabled(@Nullable Boolean rawApiMetricEnabled) {
        this.rawApiMetricEnabled = rawApiMetricEnabled;
    }
    public void setClientIpMetricEnabled(@Nullable Boolean clientIpMetricEnabled) {
        this.clientIpMetricEnabled = clientIpMetricEnabled;
    }
    public void setClientIpSamplingSize(@Nullable Integer clientIpSamplingSize) {
        this.clientIpSamplingSize = clientIpSamplingSize;
    }
    public void setPathMetricEnabled(@Nullable Boolean pathMetricEnabled) {
        this.pathMetricEnabled = pathMetricEnabled;
    }
    public void setPathSamplingSize(@Nullable Integer pathSamplingSize) {
        this.pathSamplingSize = pathSamplingSize;
    }
    public void setCountryMetricEnabled(@Nullable Boolean countryMetricEnabled) {
        this.countryMetricEnabled = countryMetricEnabled;
    }
    public void setCountrySamplingSize(@Nullable Integer countrySamplingSize) {
        this.countrySamplingSize = countrySamplingSize;
    }
    public void setCountryDbDownloadUrl(@Nullable String countryDbDownloadUrl) {
        this.countryDbDownloadUrl = countryDbDownloadUrl;
    }
    public void setCountryDbChecksum(@Nullable String countryDbChecksum) {
        this.countryDbChecksum = countryDbChecksum;
    }
}
