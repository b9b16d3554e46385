/*
 * Declares a lookup from an address string to a geohash, either possibly null.
 */
package com.garletia.analytics.collector.geo;

import javax.annotation.Nullable;

public interface GeohashLookup {

  @Nullable
  String geohash(@Nullable String address);
}
