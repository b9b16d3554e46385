package com.garletia.analytics.collector.shaded.geohash.util;

/**
 * Utility for long values.
 */
public class LongUtil {

  public static final long FIRST_BIT = Long.MIN_VALUE;

  /**
   * Easy little utility to find common prefix
   * 
   * @param l1 the first value
   * @param l2 the second value
   * @return number of leading bits in common
   */
  public static final int commonPrefixLength(long l1, long l2) {
    int count = 0;
    while (count < 64 && (l1 & FIRST_BIT) == (l2 & FIRST_BIT)) {
      count++;
      l1 = l1 << 1;
      l2 = l2 << 1;
    }
    return count;
  }
}
