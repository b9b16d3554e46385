/*
 * Singleton writer whose init builds its rolling log under a fixed logger name from the
 * configuration's meter file settings.
 */
package com.garletia.analytics.collector.log;

import com.garletia.analytics.collector.config.Configuration;

import javax.inject.Singleton;

@Singleton
public class MeteringLogWriter extends AbstractLogWriter {
  public static final String LOGGER_NAME = "com.garletia.analytics.collector.log.MeterLogger";

  @Override
  public void init(final Configuration config) {
    init(LOGGER_NAME, config.getMeterLogFileName(), config.getMeterFilePattern(), config.getMeterLogFileSize(), config.getMeterLogMaxFiles());
  }
}
