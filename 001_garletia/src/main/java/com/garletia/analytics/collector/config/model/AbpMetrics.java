/*
 * A plain mutable settings bean with five nullable fields: an enabled flag, a frequency, a
 * whitelist and a blacklist of strings, and a second flag for process metrics. Null in any field
 * means the value was never set, because nothing here supplies a default. Getters and setters only
 * read and write the fields, with no checks. A caller must therefore test each value for null
 * before use.
 */
package com.garletia.analytics.collector.config.model;

import java.util.List;

import javax.annotation.Nullable;

public class AbpMetrics {
    @Nullable
    private Boolean enabled;
    @Nullable
    private Integer frequency;
    /**
     * The whitelist and blacklist are stored as given, so the bean and its caller share the same
     * list.
     */
    @Nullable
    private List<String> whitelist;
    @Nullable
    private List<String> blacklist;
    @Nullable
    private Boolean abpProcessMetricsEnabled;

    @Nullable
    public Boolean getEnabled() {
        return enabled;
    }
    @Nullable
    public Integer getFrequency() {
        return frequency;
    }
    @Nullable
    public List<String> getWhitelist() {
        return whitelist;
    }
    @Nullable
    public List<String> getBlacklist() {
        return blacklist;
    }
    @Nullable
    public Boolean getAbpProcessMetricsEnabled() {
        return abpProcessMetricsEnabled;
    }
    public void setEnabled(@Nullable Boolean enabled) {
        this.enabled = enabled;
    }
    public void setFrequency(@Nullable Integer frequency) {
        this.frequency = frequency;
    }
    public void setWhitelist(@Nullable List<String> whitelist) {
        this.whitelist = whitelist;
    }
    public void setBlacklist(@Nullable List<String> blacklist) {
        this.blacklist = blacklist;
    }
    public void setAbpProcessMetricsEnabled(@Nullable Boolean abpProcessMetricsEnabled) {
        this.abpProcessMetricsEnabled = abpProcessMetricsEnabled;
    }
}
