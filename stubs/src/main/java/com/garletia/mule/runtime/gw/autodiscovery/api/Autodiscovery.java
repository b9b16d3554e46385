// Stand-in for the API gateway (host program): only the members the plug-in calls.
package com.garletia.mule.runtime.gw.autodiscovery.api;

import com.garletia.mule.runtime.gw.api.key.ApiKey;

/** An application's binding to a managed API (the plug-in finds it by name and reads getApiKey by reflection). */
public class Autodiscovery {

  private final ApiKey apiKey;

  public Autodiscovery(ApiKey apiKey) {
    this.apiKey = apiKey;
  }

  public ApiKey getApiKey() {
    return apiKey;
  }
}
