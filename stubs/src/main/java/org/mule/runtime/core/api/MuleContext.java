// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.core.api;

import org.mule.runtime.core.api.management.stats.AllStatistics;

/** An application's context (registered as "_muleContext"): holds its statistics. */
public class MuleContext {

  private final AllStatistics statistics;

  public MuleContext(AllStatistics statistics) {
    this.statistics = statistics;
  }

  public AllStatistics getStatistics() {
    return statistics;
  }
}
