// Stand-in for the API gateway (host program): only the members the plug-in calls.
package com.garletia.mule.runtime.gw.api.analytics;

/** Whether the gateway collects analytics for a flow. */
public interface AnalyticsStatus {

  Status status();

  enum Status {
    ENABLED, DISABLED
  }
}
