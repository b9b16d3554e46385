/*
 * Two constants naming an outcome status: FAILED or OK.
 */
package com.garletia.analytics.collector.metrics;

public enum TagValues {
    FAILED,
    OK
}
