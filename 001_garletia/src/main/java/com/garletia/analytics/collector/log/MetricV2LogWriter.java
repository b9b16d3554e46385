/*
 * Singleton writer whose init builds its rolling log under a fixed logger name from the
 * configuration's MetricV2 file name, pattern, size and count.
 */
package com.garletia.analytics.collector.log;

import com.garletia.analytics.collector.config.Configuration;

import javax.inject.Singleton;

@Singleton
public class MetricV2LogWriter extends AbstractLogWriter {
  public static final String LOGGER_NAME = "com.garletia.analytics.collector.log.ApiMetricLogger";

  @Override
  public void init(final Configuration config) {
    init(LOGGER_NAME, config.getMetricV2LogFileName(), config.getMetricV2LogFilePattern(), config.getMetricV2LogFileSize(), config.getMetricV2LogMaxFiles());
  }
}
