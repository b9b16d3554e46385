/*
 * Maps an IP address or host name to a six-character geohash by looking up its latitude and
 * longitude in a gzip-compressed city database. The database is read once in the constructor, and
 * the resulting reader is the only state, shared by every geohash call.
 */
package com.garletia.analytics.collector.geo;

import com.maxmind.db.CHMCache;
import ch.hsr.geohash.GeoHash;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.record.Location;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GeohashLookupImpl implements GeohashLookup {
  private static final Logger LOGGER = LogManager.getLogger(GeohashLookupImpl.class);

  private final DatabaseReader db;
  private static final int GEOHASH_LENGTH = 6;

  public GeohashLookupImpl(File databaseFile) throws IOException {
    try (FileInputStream file = new FileInputStream(databaseFile); GZIPInputStream in = new GZIPInputStream(file)) {
      this.db = new DatabaseReader.Builder(in)
          .withCache(new CHMCache())
          .build();
    }
  }

  @Override
  @Nullable
  public String geohash(@Nullable String address) {
    try {
      // getByName may resolve a host name. Any failure, here or in the database lookup, ends in
      // the catch below, so callers get null instead of an exception.
      Location location = db.city(InetAddress.getByName(address)).getLocation();
      return GeoHash.geoHashStringWithCharacterPrecision(location.getLatitude(),
          location.getLongitude(), GEOHASH_LENGTH);
    } catch (Exception e) {
      LOGGER.debug("Location lookup failed", e);
    }
    return null;
  }
}
