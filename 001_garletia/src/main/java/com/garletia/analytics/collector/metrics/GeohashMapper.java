/*
 * Adds a "geohash" dimension to each fact event, derived from its "remote_host" value. The lookup
 * is built once at construction from the configured location database. If the database file is
 * missing or building the lookup throws, it stays null and events pass through unchanged. The
 * enrichment also runs only while the configuration enables the metric. Every call returns the
 * same event as a single-element collection.
 */
package com.garletia.analytics.collector.metrics;

import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.geo.GeohashLookup;
import com.garletia.analytics.collector.geo.GeohashLookupImpl;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.Fact;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GeohashMapper implements EventMapper<Fact, Fact> {
  private static final Logger LOGGER = LogManager.getLogger(GeohashMapper.class);
  private final Configuration configuration;
  @Nullable
  private final GeohashLookup geohashLookup;

  public GeohashMapper(Configuration configuration) {
    this.configuration = configuration;
    this.geohashLookup = initGeohashLookup();
  }

  /**
   * Takes a ready lookup and skips database loading; null disables enrichment.
   */
  GeohashMapper(Configuration configuration, @Nullable GeohashLookup geohashLookup) {
    this.configuration = configuration;
    this.geohashLookup = geohashLookup;
  }

  @Nullable
  private GeohashLookup initGeohashLookup() {
    try {
      Path geoDbPath = configuration.getGeoDbPath();
      String geoDbFilename = configuration.getExistingGeoDbFilename();
      // A null filename means no database file exists, so enrichment is turned off rather than
      // failing.
      if (geoDbFilename == null) {
        LOGGER.info("Location database not found. Geohash lookup disabled.");
        return null;
      }
      return new GeohashLookupImpl(geoDbPath.resolve(geoDbFilename).toFile());
    } catch (Exception e) {
      LOGGER.error("Failed to initialize geohash lookup. Geohash lookup disabled.", e);
      return null;
    }
  }

  @Override
  public Collection<Event<Fact>> process(Event<Fact> event) {
    // The configuration flag is read on every event, not cached at construction.
    if (geohashLookup != null && configuration.isApiGeohashMetricEnabled()) {
      Fact fact = event.getValue();
      String clientIp = fact.getDimension("remote_host");
      if (clientIp != null) {
        // The lookup result is stored as returned, even when it is null.
        fact.setDimension("geohash",
            geohashLookup.geohash(clientIp));
      }
    }
    return Collections.singleton(event);
  }
}
