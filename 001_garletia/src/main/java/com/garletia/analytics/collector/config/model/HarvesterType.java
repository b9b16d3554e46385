/*
 * Known harvester kinds, each holding a display string; UNKNOWN is the fallback HarvesterConfig
 * uses.
 */
package com.garletia.analytics.collector.config.model;

public enum HarvesterType {
    FILEBEAT("Filebeat"),
    UNKNOWN("Unknown");

    private String name;

    HarvesterType(String name) {
        this.name = name;
    }
}
