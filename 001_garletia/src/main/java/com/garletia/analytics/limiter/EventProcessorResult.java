/*
 * Reports one processing pass: whether events were limited or aggregated, the per-limiter results,
 * and the event counts before and after.
 */
package com.garletia.analytics.limiter;

import java.util.List;

public interface EventProcessorResult {

    public boolean isLimited();

    public boolean isAggregated();

    public List<EventLimiterResult> getLimiterResults();

    public int getInputEventCount();

    public int getOutputEventCount();

}
