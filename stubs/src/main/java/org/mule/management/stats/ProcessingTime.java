// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.management.stats;

public class ProcessingTime {

  private final FlowConstructStatistics statistics;

  public ProcessingTime(FlowConstructStatistics statistics) {
    this.statistics = statistics;
  }

  public FlowConstructStatistics getStatistics() {
    return statistics;
  }
}
