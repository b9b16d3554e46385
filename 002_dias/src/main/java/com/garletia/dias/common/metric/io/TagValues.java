package com.garletia.dias.common.metric.io;

/**
 * Tag values used in the metrics collection
 *
 */
public interface TagValues {

    public static final String OK       = "ok";
    public static final String FAILED   = "failed";
}
