/*
 * Singleton writer whose init builds its rolling log under a fixed logger name from the
 * configuration's metric file name, pattern, size and file count.
 */
package com.garletia.analytics.collector.log;

import com.garletia.analytics.collector.config.Configuration;

import javax.inject.Singleton;

@Singleton
public class MetricLogWriter extends AbstractLogWriter {
  public static final String LOGGER_NAME = "com.garletia.analytics.collector.log.MetricLogger";

  @Override
  public void init(final Configuration config) {
    // init underlying logger
    init(LOGGER_NAME, config.getMetricLogFileName(), config.getMetricLogFilePattern(), config.getMetricLogFileSize(), config.getMetricLogMaxFiles());
  }
}
