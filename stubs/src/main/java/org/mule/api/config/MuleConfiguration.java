// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.api.config;

public class MuleConfiguration {

  private final String id;

  public MuleConfiguration(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
