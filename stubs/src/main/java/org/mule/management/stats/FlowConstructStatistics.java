// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.management.stats;

public class FlowConstructStatistics {

  private final String name;

  public FlowConstructStatistics(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
