/*
 * Joins the events grouped under one key into a single fact once the invocation they describe is
 * complete. The inner Transformer is installed as the reducer's processor. For each group it
 * checks completeness: a pre-invoke and a post-invoke event are needed, plus a gateway outcome
 * when the post-invoke fact marks the gateway as involved. It then merges all facts into one
 * event. A blocked gateway outcome evicts the group's key and emits nothing. Incomplete groups
 * yield null.
 */
package com.garletia.analytics.collector.metrics;

import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventBatchMapper;
import com.garletia.analytics.collector.pipeline.Fact;
import com.garletia.analytics.collector.pipeline.GroupByKeyReducer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.annotation.Nullable;

public class FactCombiner extends GroupByKeyReducer<Fact, Fact> {
  public FactCombiner(int maxSize) {
    super(maxSize);
    // Transformer is an inner class, so it can call evictKey on this reducer.
    processor = new Transformer();
  }

  private class Transformer implements EventBatchMapper<Fact, Fact> {

    @Override
    @Nullable
    public Collection<Event<Fact>> process(Collection<Event<Fact>> events) {

      Fact result = mergeFacts(events);

      if (result != null) {
        // The merged event takes its time from the first event in the group's iteration order,
        // which need not be the pre-invoke event.
        return Arrays.asList(new Event<>(events.iterator().next().getTime(), result));
      }

      return null;
    }

    @Nullable
    private Fact mergeFacts(Collection<Event<Fact>> events) {
      if (!isComplete(events)) {
        return null;
      }

      Fact result = null;

      // Facts are copied in iteration order, so when two facts carry the same dimension, metric or
      // attribute name, the later event's value wins. isComplete has already passed here, so the
      // group has at least two events and result is never null on return.
      for (Event<Fact> event : events) {
        Fact fact = event.getValue();
        if (result == null) {
          result = new Fact();
        }
        for (Map.Entry<String, String> entry : fact.getDimensionMap().entrySet()) {
          result.setDimension(entry.getKey(), entry.getValue());
        }
        for (String name : fact.getLongMetrics()) {
          result.setLongMetric(name, fact.getLongMetric(name));
        }
        for (String name : fact.getDoubleMetrics()) {
          result.setDoubleMetric(name, fact.getDoubleMetric(name));
        }
        for (Fact.Attribute attr : fact.getAttributes()) {
          result.setAttribute(attr, fact.getAttribute(attr));
        }
      }

      return result;
    }

    private boolean isComplete(Collection<Event<Fact>> events) {
      Event<Fact> preInvoke = null;
      Event<Fact> postInvoke = null;
      Event<Fact> apiGatewayOutcome = null;
      for (Event<Fact> event : events) {
        Fact fact = event.getValue();
        InvocationContext.Action action = fact.getAttribute(Fact.Attribute.ACTION);
        // Only the first pre-invoke event is kept, while for post-invoke and gateway outcomes the
        // last one seen wins.
        if ((action == InvocationContext.Action.PRE_INVOKE) && preInvoke == null) {
          preInvoke = event;
        } else if (action == InvocationContext.Action.POST_INVOKE_SUCCESS
            || action == InvocationContext.Action.POST_INVOKE_ERROR) {
          postInvoke = event;
        } else if (action == InvocationContext.Action.PROCESSED_API_GATEWAY_EVENT
            || action == InvocationContext.Action.BLOCKED_API_GATEWAY_EVENT) {
          apiGatewayOutcome = event;
        }
      }
      if (preInvoke != null && postInvoke != null) {
        Boolean apiGatewayInvolved = postInvoke.getValue().getAttribute(Fact.Attribute.API_GATEWAY_INVOLVED);
        // When the gateway is involved, wait for its outcome before completing
        if (apiGatewayInvolved == null || !apiGatewayInvolved || apiGatewayOutcome != null) {
          if (apiGatewayOutcome != null && InvocationContext.Action.BLOCKED_API_GATEWAY_EVENT == apiGatewayOutcome
              .getValue().getAttribute(Fact.Attribute.ACTION)) {
            // A blocked outcome drops the whole group for this key and reports incomplete, so
            // process returns null and no fact is emitted.
            evictKey(apiGatewayOutcome.getGroupingKey());
            return false;
          }
          if (postInvoke.getValue().getAttribute(Fact.Attribute.ACTION) == InvocationContext.Action.POST_INVOKE_SUCCESS) {
            // response_type is written onto the post-invoke fact itself, so the merge step copies
            // it into the combined fact.
            postInvoke.getValue().setDimension("response_type", TagValues.OK.name());
          } else {
            postInvoke.getValue().setDimension("response_type", TagValues.FAILED.name());
          }
          // Elapsed time between the two events, clamped at zero: pre at 1000 and post at 1250
          // gives 250, and post at 990 gives 0.
          postInvoke.getValue().setLongMetric("response_time",
              Math.max(postInvoke.getTime() - preInvoke.getTime(), 0L));
          return true;
        }
      }
      return false;
    }
  }
}
