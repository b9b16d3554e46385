/*
 * Adds a country dimension to each fact, derived from its remote_host dimension, which
 * InvocationContextToFactTransformer sets from the invocation's remote host. The lookup is built
 * once, at construction, from the configured database directory and file name. If no file exists
 * or building fails, the mapper stays disabled and passes events through unchanged. The api
 * country metric flag is checked on every event, so it can change without rebuilding the mapper.
 */
package com.garletia.analytics.collector.metrics;

import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.country.CountryLookup;
import com.garletia.analytics.collector.country.CountryLookupImpl;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.Fact;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adds the country of the remote host to each fact, when a country database is available.
 */
public class CountryMapper implements EventMapper<Fact, Fact> {
  private static final Logger LOGGER = LogManager.getLogger(CountryMapper.class);

  private final Configuration configuration;

  @Nullable
  private final CountryLookup countryLookup;

  public CountryMapper(Configuration configuration) {
    this.configuration = configuration;
    this.countryLookup = initCountryLookup();

  }

  /**
   * Takes a ready lookup, or null to disable lookups, without touching the filesystem.
   */
  CountryMapper(Configuration configuration, @Nullable CountryLookup countryLookup) {
    this.configuration = configuration;
    this.countryLookup = countryLookup;
  }

  @Nullable
  private CountryLookup initCountryLookup() {
    try {
      Path countryDbPath = configuration.getCountryDbPath();
      String countryDbFilename = configuration.getExistingCountryDbFilename();
      if (countryDbFilename == null) {
        LOGGER.info("Country database not found. Country lookup disabled.");
        return null;
      } else {
        return new CountryLookupImpl(countryDbPath.resolve(countryDbFilename).toFile());
      }
    } catch (Exception e) {
      LOGGER.error("Failed to initialize country lookup. Country lookup disabled.", e);
      return null;
    }
  }

  @Override
  public Collection<Event<Fact>> process(Event<Fact> event) {
    if (countryLookup != null && configuration.isApiCountryMetricEnabled()) {
      Fact fact = event.getValue();
      String clientIp = fact.getDimension("remote_host");
      if (clientIp != null) {
        fact.setDimension("country", countryLookup.country(clientIp));
      }
    }

    // The same event object is returned whether or not a country was added.
    return Collections.singleton(event);
  }
}
