// Stand-in for the Mule runtime agent (host program): only the members the plug-ins call.
package com.garletia.agent.domain.monitoring;

import java.util.Map;

/** The metrics of every application, by application name. */
public class GroupedApplicationsMetrics {

  private final Map<String, ApplicationMetrics> metricsByApplicationName;

  public GroupedApplicationsMetrics(Map<String, ApplicationMetrics> metricsByApplicationName) {
    this.metricsByApplicationName = metricsByApplicationName;
  }

  public Map<String, ApplicationMetrics> getMetricsByApplicationName() {
    return metricsByApplicationName;
  }
}
