/*
 * Reads application-wide message and error counters from the Mule context's statistics. Enablement
 * is decided once in the constructor and never rechecked.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.analytics.collector.abp.MuleStatsProvider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.management.stats.AllStatistics;
import org.mule.runtime.core.api.management.stats.FlowConstructStatistics;

public class MuleStatsProviderImpl implements MuleStatsProvider {
  private static final Logger LOGGER = LogManager.getLogger(MuleStatsProviderImpl.class);

  private final AllStatistics allStats;
  private final FlowConstructStatistics appStats;
  private boolean isEnabled = true;

  public MuleStatsProviderImpl(MuleContext muleContext) {
    allStats = muleContext.getStatistics();
    appStats = allStats.getApplicationStatistics();
    // Statistics that are missing or switched off leave the provider disabled.
    if (appStats == null) {
      LOGGER.info("ApplicationStatistics is null");
      isEnabled = false;
    } else {
      if (!appStats.isEnabled()) {
        LOGGER.info("ApplicationStatistics is disabled");
        isEnabled = false;
      }
    }
  }

  @Override
  public boolean isEnabled() {
    return isEnabled;
  }

  /**
   * The getters dereference appStats with no null check, so callers must see isEnabled() return
   * true first.
   */
  @Override
  public long getMessageCount() {
    return appStats.getTotalEventsReceived();
  }

  @Override
  public long getErrorCount() {
    return appStats.getExecutionErrors();
  }

  @Override
  public long getStatsStartTime() {
    // The start time comes from the overall statistics object, not the application statistics.
    return allStats.getStartTime();
  }
}
