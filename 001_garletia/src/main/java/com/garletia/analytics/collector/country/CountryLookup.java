package com.garletia.analytics.collector.country;

import javax.annotation.Nullable;

/**
 * Country code lookup service.
 *
 */
public interface CountryLookup {
  /**
   * Determines the country code for the given IP address.
   *
   * @param ip   IP address
   * @return ISO country code or null if lookup failed
   */
  @Nullable
  String country(@Nullable String ip);
}
