// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.core.api.management.stats;

import java.util.concurrent.atomic.AtomicLong;

/** Counts up; reading it through getAndReset starts it again from zero. */
public class ResetOnQueryCounter {

  private final AtomicLong count = new AtomicLong();

  public void increment() {
    count.incrementAndGet();
  }

  public long getAndReset() {
    return count.getAndSet(0);
  }
}
