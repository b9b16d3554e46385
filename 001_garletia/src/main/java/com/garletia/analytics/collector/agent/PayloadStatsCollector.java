/*
 * Turns the runtime's per-component payload statistics into analytics facts, one event per
 * component that passes the name filters and has a non-zero counter. Callers switch collection on
 * with enablePayloadStats before calling produce and turn it off with disablePayloadStats. Both
 * toggles return false rather than throwing when the statistics object is absent or the runtime
 * lacks the methods. Every fact carries the app id and session id fixed at construction.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventProducer;
import com.garletia.analytics.collector.pipeline.Fact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.management.stats.AllStatistics;
import org.mule.runtime.core.api.management.stats.PayloadStatistics;

public class PayloadStatsCollector implements EventProducer<Fact> {
  
  private String appId;
  private String sessionId;
  private AllStatistics allStats;
  private Set<String> whitelist;
  private Set<String> blacklist;
  

  public PayloadStatsCollector(MuleContext muleContext, String appId, String sessionId, Set<String> whitelist, Set<String> blacklist) {
    this.allStats = muleContext.getStatistics();
    this.sessionId = sessionId;
    this.appId = appId;
  	this.whitelist = whitelist;
    this.blacklist = blacklist;
  }
  
  public boolean enablePayloadStats() {
    try {
      if (allStats == null) {
        return false;
      } else {
        // A runtime without these methods throws NoSuchMethodError; the catch below turns that
        // into a false return.
        allStats.enablePayloadStatistics(true);
        allStats.getPayloadStatistics();
        return true;
      }
    } catch (NoSuchMethodError e) {
      return false;
    }
  }
  
  public boolean disablePayloadStats() {
    try {
      // Returns false when collection is already off, so true means this call actually turned it
      // off.
      if (allStats == null || !allStats.isPayloadStatisticsEnabled()) {
        return false;
      } else {
        allStats.enablePayloadStatistics(false);
        return true;
      }
    } catch (NoSuchMethodError e) {
      return false;
    }
  }

  @Override
  public Collection<Event<Fact>> produce() {
    Collection<Event<Fact>> result = new ArrayList<Event<Fact>>();
    // Unlike the toggles, this loop has no null check, so the statistics object must be present.
    for (PayloadStatistics ps: allStats.getPayloadStatistics()) {
      String component = ps.getComponentIdentifier();
      
      //strip off everything after the first colon of the component identifier
      int pos = component.indexOf(':');
      // A colon at index 0 gives pos 0, so the name is left whole.
      if (pos > 0) {
        component = component.substring(0, pos);
      }
      // && binds tighter than ||, so a non-empty whitelist must contain the stripped name, and the
      // blacklist excludes it either way. For example, "http:request" is tested as "http", while
      // the fact below records the full identifier.
      if (!whitelist.isEmpty() && !whitelist.contains(component) || blacklist.contains(component)) {
        continue;
      }
      long count = ps.getInvocationCount();
      long inCount = ps.getInputObjectCount();
      long outCount = ps.getOutputObjectCount();
      long inSize = ps.getInputByteCount();
      long outSize = ps.getOutputByteCount();
      // Components whose five counters are all zero produce no event.
      if (count == 0 && inCount == 0 && outCount == 0 && inSize == 0 && outSize == 0) {
        continue;
      }
      Fact fact = new Fact();
      fact.setDimension("app_id", appId);
      fact.setDimension("app_session", sessionId);
      fact.setDimension("component", ps.getComponentIdentifier());
      fact.setDimension("location", ps.getComponentLocation());
      fact.setLongMetric("invocation_count", count);
      fact.setLongMetric("input_count", inCount);
      fact.setLongMetric("output_count", outCount);
      fact.setLongMetric("input_size", inSize);
      fact.setLongMetric("output_size", outSize);
      result.add(new Event<Fact>(fact));
    }
    return result;
  }
  
}
