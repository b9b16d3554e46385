// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls, and a way for a host program to fill it.
package org.mule.runtime.core.api.management.stats;

import java.util.concurrent.atomic.AtomicLong;

/** Counts one component's invocations and the objects and bytes that went in and out of it. */
public class PayloadStatistics {

  private final String componentLocation;
  private final String componentIdentifier;
  private final AtomicLong invocationCount = new AtomicLong();
  private final AtomicLong inputObjectCount = new AtomicLong();
  private final AtomicLong inputByteCount = new AtomicLong();
  private final AtomicLong outputObjectCount = new AtomicLong();
  private final AtomicLong outputByteCount = new AtomicLong();

  public PayloadStatistics(String componentLocation, String componentIdentifier) {
    this.componentLocation = componentLocation;
    this.componentIdentifier = componentIdentifier;
  }

  public String getComponentLocation() {
    return componentLocation;
  }

  public String getComponentIdentifier() {
    return componentIdentifier;
  }

  public void incrementInvocationCount() {
    invocationCount.incrementAndGet();
  }

  public void addInputObjectCount(long count) {
    inputObjectCount.addAndGet(count);
  }

  public void addInputByteCount(long count) {
    inputByteCount.addAndGet(count);
  }

  public void addOutputObjectCount(long count) {
    outputObjectCount.addAndGet(count);
  }

  public void addOutputByteCount(long count) {
    outputByteCount.addAndGet(count);
  }

  public long getInvocationCount() {
    return invocationCount.get();
  }

  public long getInputObjectCount() {
    return inputObjectCount.get();
  }

  public long getInputByteCount() {
    return inputByteCount.get();
  }

  public long getOutputObjectCount() {
    return outputObjectCount.get();
  }

  public long getOutputByteCount() {
    return outputByteCount.get();
  }
}
