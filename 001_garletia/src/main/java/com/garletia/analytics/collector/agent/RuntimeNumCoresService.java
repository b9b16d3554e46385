/*
 * Reports processors available to the JVM; the count may vary between calls.
 */
package com.garletia.analytics.collector.agent;

public class RuntimeNumCoresService {

  public int getNumCores() {
    return Runtime.getRuntime().availableProcessors();
  }
}
