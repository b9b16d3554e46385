/*
 * An empty class with no fields or methods, used only as a type.
 */
package com.garletia.analytics.collector.config.model;

public class EventConfig {
}
