/*
 * Reads Mule runtime statistics to feed core pricing usage metering. The constructor runs an
 * ordered chain of checks: the metering flag, root org id, asset id, then each statistics object
 * exists and is enabled. Most failures log an error and return early, which leaves isEnabled
 * false. The getters then read whatever fields were set, returning 0 for any that are null. The
 * two usage getters reset their counters on each call, so every read returns the count since the
 * previous read.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.analytics.collector.abp.CorePricingStatsProvider;
import com.garletia.analytics.collector.config.Configuration;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.management.stats.AllStatistics;
import org.mule.runtime.core.api.management.stats.FlowConstructStatistics;
import org.mule.runtime.core.api.management.stats.FlowsSummaryStatistics;
import org.mule.runtime.core.api.management.stats.ResetOnQueryCounter;

/**
 * CorePricingStatsProviderImpl
 *
 * <p>Provides statistical counters for the communication with CorePricing usage collector for abp.
 */
public class CorePricingStatsProviderImpl implements CorePricingStatsProvider {

  private static final Logger LOGGER = LogManager.getLogger(CorePricingStatsProviderImpl.class);

  @Nullable
  private FlowConstructStatistics appStats = null;

  @Nullable private FlowsSummaryStatistics flowsSummaryStatistics = null;

  @Nullable private FlowsSummaryStatistics flowSummaryStatisticsV2 = null;

  @Nullable ResetOnQueryCounter eventsReceivedCounter = null;

  @Nullable ResetOnQueryCounter publicUsageCounter = null;

  /**
   * Set to true only as the constructor's last step, so every early return leaves it false.
   */
  private boolean isEnabled = false;

  public CorePricingStatsProviderImpl(MuleContext muleContext, Configuration configuration) {

    if (!configuration.isCorePricingMeteringEnabled()) {
      LOGGER.error("Core Pricing in mule4 is disabled explicitly via metering configuration.");
      return;
    }

    final String rootOrgId = configuration.getMasterOrgId();
    if (rootOrgId == null) {
      LOGGER.error("Core Pricing in mule4 is disabled due to missing root_org_id configuration.");
      return;
    }

    final String assetId = configuration.getCorePricingAssetId();
    if (assetId.isEmpty()) {
      LOGGER.error("Core Pricing in mule4 is disabled due to missing asset_id configuration.");
      return;
    }

    final AllStatistics allStats = muleContext.getStatistics();
    if (allStats == null) {
      LOGGER.error("Core Pricing in mule4 is disabled due to null AllStatistics");
      return;
    }

    this.appStats = allStats.getApplicationStatistics();
    if (this.appStats == null) {
      LOGGER.error("Core Pricing in mule4 is disabled due to null ApplicationStatistics");
      return;
    }

    if (!this.appStats.isEnabled()) {
      LOGGER.error("Core Pricing in mule4 is disabled due to disabled ApplicationStatistics");
      return;
    }

    try {
      this.flowsSummaryStatistics = allStats.getFlowSummaryStatistics();
      if (this.flowsSummaryStatistics == null) {
        LOGGER.error("Core Pricing in mule4 is disabled due to null FlowsSummaryStatistics");
        return;
      }

      if (!this.flowsSummaryStatistics.isEnabled()) {
        LOGGER.error("Core Pricing in mule4 is disabled due to disabled FlowsSummaryStatistics");
        return;
      }

      // Get V2 statistics (pilot) - this is optional, so we don't return if it's missing
      try {
        // This inner catch keeps a runtime without the V2 method from disabling the whole
        // provider; without it, the outer catch would return before isEnabled is set.
        this.flowSummaryStatisticsV2 = allStats.getFlowSummaryStatisticsV2();
        if (this.flowSummaryStatisticsV2 == null) {
          LOGGER.warn("FlowSummaryStatisticsV2 is null, getFlowCountPilot() will return 0");
        } else if (!this.flowSummaryStatisticsV2.isEnabled()) {
          LOGGER.warn("FlowSummaryStatisticsV2 is disabled, getFlowCountPilot() will return 0");
          // Dropping a disabled V2 object makes getFlowCountPilot take its zero branch.
          this.flowSummaryStatisticsV2 = null;
        }
      } catch (NoSuchMethodError e) {
        LOGGER.warn(
            "getFlowSummaryStatisticsV2() method not available, getFlowCountPilot() will return 0: "
                + e.getMessage());
        this.flowSummaryStatisticsV2 = null;
      }

      // The received-events counter is required: a null here disables the provider.
      this.eventsReceivedCounter = this.appStats.getEventsReceivedCounter();
      if (this.eventsReceivedCounter == null) {
        LOGGER.error("Core Pricing in mule4 is disabled due to null Usage Counter");
        return;
      }

      this.publicUsageCounter = this.appStats.getDispatchedMessagesCounter();
      // A missing dispatched-messages counter is logged but does not return, so the provider can
      // still become enabled while getPublicUsageCount reports 0.
      if (this.publicUsageCounter == null) {
        LOGGER.error("Core Pricing in mule4 is disabled due to null Public Usage Counter");
      }
    } catch (NoSuchMethodError e) {
      LOGGER.error("Core Pricing in mule4 is disabled due to method not found: " + e);
      return;
    }

    this.isEnabled = true;
  }

  @Override
  public boolean isEnabled() {
    return isEnabled;
  }

  @Override
  public long getFlowCount() {
    // Each getter checks only its own field, not isEnabled, so a field assigned before an early
    // return still feeds it. For example, 3 declared trigger flows plus 2 APIkit flows gives 5.
    if (this.flowsSummaryStatistics != null) {
      return this.flowsSummaryStatistics.getDeclaredTriggerFlows()
          + this.flowsSummaryStatistics.getDeclaredApikitFlows();
    } else {
      return 0;
    }
  }

  @Override
  public long getFlowCountPilot() {
    // Same sum as getFlowCount, but taken from the optional V2 summary.
    if (this.flowSummaryStatisticsV2 != null) {
      return this.flowSummaryStatisticsV2.getDeclaredTriggerFlows()
          + this.flowSummaryStatisticsV2.getDeclaredApikitFlows();
    } else {
      return 0;
    }
  }

  @Override
  public long getPublicUsageCount() {
    if (this.publicUsageCounter != null) {
      // getAndReset returns the running total and zeroes it. A counter at 7 returns 7, then 0 on
      // the next call unless new messages were dispatched in between.
      return this.publicUsageCounter.getAndReset();
    } else {
      return 0;
    }
  }

  @Override
  public long getUsageCount() {
    if (this.eventsReceivedCounter != null) {
      // Consumes the received-events count the same way, so only one caller should poll it or
      // counts will be split between callers.
      return this.eventsReceivedCounter.getAndReset();
    } else {
      return 0;
    }
  }
}
