// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.api.security;

import java.util.Map;

public class Authentication {

  private final Map<String, Object> properties;

  public Authentication(Map<String, Object> properties) {
    this.properties = properties;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }
}
