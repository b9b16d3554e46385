// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls, and a way for a host program to fill it.
package org.mule.runtime.core.api.management.stats;

import java.util.concurrent.atomic.AtomicLong;

/** Counts the events a flow (or a whole application) received, its errors and the messages it dispatched. */
public class FlowConstructStatistics {

  private final String name;
  private volatile boolean enabled = true;
  private final AtomicLong receivedEvents = new AtomicLong();
  private final AtomicLong executionErrors = new AtomicLong();
  private final ResetOnQueryCounter eventsReceivedCounter = new ResetOnQueryCounter();
  private final ResetOnQueryCounter dispatchedMessagesCounter = new ResetOnQueryCounter();

  public FlowConstructStatistics(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void incReceivedEvents() {
    receivedEvents.incrementAndGet();
    eventsReceivedCounter.increment();
  }

  public void incExecutionError() {
    executionErrors.incrementAndGet();
  }

  public void incMessagesDispatched() {
    dispatchedMessagesCounter.increment();
  }

  public long getTotalEventsReceived() {
    return receivedEvents.get();
  }

  public long getExecutionErrors() {
    return executionErrors.get();
  }

  public ResetOnQueryCounter getEventsReceivedCounter() {
    return eventsReceivedCounter;
  }

  public ResetOnQueryCounter getDispatchedMessagesCounter() {
    return dispatchedMessagesCounter;
  }
}
