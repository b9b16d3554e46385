// Stand-in for the Mule runtime agent (host program): only the members the plug-ins call.
package com.garletia.agent.domain.monitoring;

/** One measured value (e.g. a JVM metric) and when it was measured. */
public class Metric {

  private final String name;
  private final Number value;
  private final long timestamp;

  public Metric(String name, Number value, long timestamp) {
    this.name = name;
    this.value = value;
    this.timestamp = timestamp;
  }

  public String getName() {
    return name;
  }

  public Number getValue() {
    return value;
  }

  public long getTimestamp() {
    return timestamp;
  }
}
