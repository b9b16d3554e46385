/*
 * Singleton writer whose init builds its rolling log under a fixed logger name, using the
 * configuration's custom-metric file name, pattern, size and file count.
 */
package com.garletia.analytics.collector.log;

import com.garletia.analytics.collector.config.Configuration;

import javax.inject.Singleton;

@Singleton
public class CustomMetricLogWriter extends AbstractLogWriter {
  public static final String LOGGER_NAME = "com.garletia.analytics.collector.log.CustomMetricLogger";

  @Override
  public void init(final Configuration config) {
    // init underlying logger
    init(LOGGER_NAME, config.getCustomMetricLogFileName(), config.getCustomMetricLogFilePattern(), config.getCustomMetricLogFileSize(), config.getCustomMetricLogMaxFiles());
  }
}
