/*
 * Forwards events unchanged, one thread at a time per instance.
 */
package com.garletia.analytics.collector.pipeline;

public class SynchronizedStep<T> extends Step<T, T> {

  @Override
  protected synchronized void process(Event<T> event) {
    nextProcess(event);
  }

}
