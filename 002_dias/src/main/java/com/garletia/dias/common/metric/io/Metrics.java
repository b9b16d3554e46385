/*
 * Lists the metric kinds, each bound to a fixed string id read through getId.
 */
package com.garletia.dias.common.metric.io;

public enum Metrics {
    APP_INBOUND("app_inbound_metric"),
    APP_OUTBOUND("app_outbound_metric"),
    HTTP("http_metric"),
    JVM("jvm");

    private String id;

    Metrics(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
