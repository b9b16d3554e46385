/*
 * Sink that takes one line of text per call.
 */
package com.garletia.analytics.collector.log;

public interface LogWriter {
  void write(final String line);
}
