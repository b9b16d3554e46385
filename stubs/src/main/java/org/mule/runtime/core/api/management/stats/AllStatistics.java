// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls, and a way for a host program to fill it.
package org.mule.runtime.core.api.management.stats;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An application's statistics: the whole application's, each flow's, the flow summaries and, per component,
 * the payload statistics (kept only while payload statistics are enabled).
 */
public class AllStatistics {

  private final long startTime = System.currentTimeMillis();
  private final FlowConstructStatistics applicationStatistics = new FlowConstructStatistics("application totals");
  private final Collection<FlowConstructStatistics> serviceStatistics = new CopyOnWriteArrayList<>();
  private final FlowsSummaryStatistics flowSummaryStatistics = new FlowsSummaryStatistics(true);
  private final FlowsSummaryStatistics flowSummaryStatisticsV2 = new FlowsSummaryStatistics(true);
  private final Map<String, PayloadStatistics> payloadStatistics = new ConcurrentHashMap<>();
  private volatile boolean payloadStatisticsEnabled;

  public long getStartTime() {
    return startTime;
  }

  public FlowConstructStatistics getApplicationStatistics() {
    return applicationStatistics;
  }

  public void add(FlowConstructStatistics flowStatistics) {
    serviceStatistics.add(flowStatistics);
  }

  public Collection<FlowConstructStatistics> getServiceStatistics() {
    return serviceStatistics;
  }

  public FlowsSummaryStatistics getFlowSummaryStatistics() {
    return flowSummaryStatistics;
  }

  public FlowsSummaryStatistics getFlowSummaryStatisticsV2() {
    return flowSummaryStatisticsV2;
  }

  public void enablePayloadStatistics(boolean enabled) {
    payloadStatisticsEnabled = enabled;
  }

  public boolean isPayloadStatisticsEnabled() {
    return payloadStatisticsEnabled;
  }

  /** The payload statistics of the component at the location, made on first use; null while not enabled. */
  public PayloadStatistics computePayloadStatisticsIfAbsent(String componentLocation, String componentIdentifier) {
    if (!payloadStatisticsEnabled) {
      return null;
    }
    return payloadStatistics.computeIfAbsent(componentLocation,
        location -> new PayloadStatistics(location, componentIdentifier));
  }

  public Collection<PayloadStatistics> getPayloadStatistics() {
    return payloadStatistics.values();
  }
}
