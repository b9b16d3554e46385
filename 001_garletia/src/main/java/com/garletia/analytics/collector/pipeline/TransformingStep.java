/*
 * Maps each input event to zero or more output events through an EventMapper and forwards them in
 * order.
 */
package com.garletia.analytics.collector.pipeline;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.ObjectUtils;

public class TransformingStep<I, O> extends Step<I, O> {

  private final EventMapper<I, O> processor;

  public TransformingStep(EventMapper<I, O> processor) {
    this.processor = processor;
  }

  @Override
  protected void process(Event<I> event) {
    // A null result from the mapper counts as empty, so nothing is forwarded.
    Collection<Event<O>> newEvents = ObjectUtils.defaultIfNull(processor.process(event), Collections.emptyList());
    for (Event<O> newEvent : newEvents) {
      nextProcess(newEvent);
    }
  }

}
