/*
 * Singleton writer whose init builds its rolling log under a fixed logger name from the
 * configuration's RawApiMetric file name, pattern, size and count.
 */
package com.garletia.analytics.collector.log;

import com.garletia.analytics.collector.config.Configuration;

import javax.inject.Singleton;

@Singleton
public class RawApiMetricLogWriter extends AbstractLogWriter {
  public static final String LOGGER_NAME = "com.garletia.analytics.collector.log.RawApiMetricLogger";

  @Override
  public void init(final Configuration config) {
    init(LOGGER_NAME, config.getRawApiMetricLogFileName(), config.getRawApiMetricLogFilePattern(), config.getRawApiMetricLogFileSize(), config.getRawApiMetricLogMaxFiles());
  }
}
