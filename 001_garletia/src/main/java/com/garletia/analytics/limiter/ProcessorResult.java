/*
 * A minimal result holding a total event count and the results of each limiter.
 */
package com.garletia.analytics.limiter;

import java.util.Collection;

public interface ProcessorResult {

    int getTotalEventCount();

    Collection<EventLimiterResult> getLimiterResults();

}
