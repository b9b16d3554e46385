/*
 * Exposes logger name, file name, file pattern, layout pattern, size and file count as strings.
 */
package com.garletia.analytics.collector.log;

public interface LoggerConfiguration {
  String getFileName();

  String getFilePattern();

  String getPattern();

  String getFileSize();

  String getMaxFiles();

  String getLoggerName();
}
