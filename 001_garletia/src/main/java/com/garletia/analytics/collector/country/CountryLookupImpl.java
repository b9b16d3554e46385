/*
 * Resolves IP address strings to ISO country codes through a MaxMind GeoIP2 database loaded from a
 * gzip-compressed file when the object is built, with a concurrent-map cache in front of lookups.
 * Each lookup failure is logged at debug level and returned as null.
 */
package com.garletia.analytics.collector.country;

import com.maxmind.db.CHMCache;
import com.maxmind.geoip2.DatabaseReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CountryLookupImpl implements CountryLookup {
  private static final Logger LOGGER = LogManager.getLogger(CountryLookupImpl.class);
  private final DatabaseReader db;

  public CountryLookupImpl(File databaseFile) throws IOException {
    // Both streams close as soon as the reader is built, and a file that is not gzip data makes
    // the constructor throw IOException.
    try (FileInputStream file = new FileInputStream(databaseFile); GZIPInputStream in = new GZIPInputStream(file)) {
      this.db = new DatabaseReader.Builder(in)
        .withCache(new CHMCache())
        .build();
    }
  }

  @Nullable
  @Override
  public String country(@Nullable String address) {
    try {
      // Catching Exception means unresolvable hosts and addresses missing from the database give
      // null rather than an error.
      return db.country(InetAddress.getByName(address)).getCountry().getIsoCode();
    }
    catch(Exception e) {
      LOGGER.debug("Country code lookup failed", e);
      return null;
    }
  }
}
