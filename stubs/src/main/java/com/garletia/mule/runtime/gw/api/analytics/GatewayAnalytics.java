// Stand-in for the API gateway (host program): only the members the plug-in calls.
package com.garletia.mule.runtime.gw.api.analytics;

/** The gateway's analytics (registered in an application's registry as "gateway-analytics"). */
public interface GatewayAnalytics {

  AnalyticsStatus status(String appName, String flowName);
}
