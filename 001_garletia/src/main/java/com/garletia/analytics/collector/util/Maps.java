/*
 * Null-tolerant map helpers: one swaps a null map for an immutable empty one, the other skips puts
 * whose value is null.
 */
package com.garletia.analytics.collector.util;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

public class Maps {
  private Maps() {}

  public static <K, V> Map<K, V> emptyIfNull(@Nullable Map<K, V> map) {
    return map == null ? Collections.emptyMap() : map;
  }

  public static <K, V> void putNonNull(Map<K, V> map, K key, @Nullable V value) {
    if (value != null) map.put(key, value);
  }

}
