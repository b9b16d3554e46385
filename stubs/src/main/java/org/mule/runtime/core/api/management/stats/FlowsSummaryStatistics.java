// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls, and a way for a host program to fill it.
package org.mule.runtime.core.api.management.stats;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts the flows an application declares that start from a trigger, and those that serve an APIkit router. */
public class FlowsSummaryStatistics {

  private final boolean enabled;
  private final AtomicInteger declaredTriggerFlows = new AtomicInteger();
  private final AtomicInteger declaredApikitFlows = new AtomicInteger();

  public FlowsSummaryStatistics(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void incrementDeclaredTriggerFlow() {
    declaredTriggerFlows.incrementAndGet();
  }

  public void incrementDeclaredApikitFlow() {
    declaredApikitFlows.incrementAndGet();
  }

  public int getDeclaredTriggerFlows() {
    return declaredTriggerFlows.get();
  }

  public int getDeclaredApikitFlows() {
    return declaredApikitFlows.get();
  }
}
