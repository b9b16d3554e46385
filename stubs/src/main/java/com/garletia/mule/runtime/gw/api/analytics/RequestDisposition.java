// Stand-in for the API gateway (host program): only the members the plug-in calls.
package com.garletia.mule.runtime.gw.api.analytics;

public enum RequestDisposition {
  PROCESSED, BLOCKED
}
