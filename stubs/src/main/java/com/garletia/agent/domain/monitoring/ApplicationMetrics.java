// Stand-in for the Mule runtime agent (host program): only the members the plug-ins call.
package com.garletia.agent.domain.monitoring;

import java.util.List;

/** The metrics measured for one application. */
public class ApplicationMetrics {

  private final String applicationName;
  private final List<Metric> metrics;

  public ApplicationMetrics(String applicationName, List<Metric> metrics) {
    this.applicationName = applicationName;
    this.metrics = metrics;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public List<Metric> getMetrics() {
    return metrics;
  }
}
