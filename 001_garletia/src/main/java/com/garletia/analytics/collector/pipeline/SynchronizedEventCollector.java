/*
 * Wraps an EventCollector so add and collect run under one private lock, letting one thread add
 * while a scheduled task collects.
 */
package com.garletia.analytics.collector.pipeline;

import java.util.Collection;

import net.jcip.annotations.GuardedBy;

public class SynchronizedEventCollector<I, O> implements EventCollector<I, O> {
  private final Object eventCollectorLock = new Object();

  @GuardedBy("eventCollectorLock")
  private EventCollector<I, O> eventCollector;

  public SynchronizedEventCollector(EventCollector<I, O> eventCollector) {
    // Assigning under the lock makes the delegate visible to threads that later take it.
    synchronized (eventCollectorLock) {
      this.eventCollector = eventCollector;
    }
  }

  @Override
  public void add(Event<I> event) {
    synchronized (eventCollectorLock) {
      eventCollector.add(event);
    }
  }

  @Override
  public Collection<Event<O>> collect() {
    synchronized (eventCollectorLock) {
      return eventCollector.collect();
    }
  }
}
