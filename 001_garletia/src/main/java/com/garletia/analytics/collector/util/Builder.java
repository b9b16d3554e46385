/*
 * Generic factory contract: an implementation returns a constructed T from build().
 */
package com.garletia.analytics.collector.util;

public interface Builder<T> {
  T build();
}
