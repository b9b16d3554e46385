// Stand-in for the API gateway (host program): only the members the plug-in calls.
package com.garletia.mule.runtime.gw.api.key;

/** Identifies a managed API. */
public class ApiKey {

  private final Object id;

  public ApiKey(Object id) {
    this.id = id;
  }

  public Object id() {
    return id;
  }
}
