/*
 * Base link of a singly linked event pipeline: process handles input and nextProcess forwards
 * output to the next step, dropping it when none is set.
 */
package com.garletia.analytics.collector.pipeline;

import javax.annotation.Nullable;

public abstract class Step<I, O> implements Stoppable {

  @Nullable
  protected Step<O, ?> next = null;

  protected void setNext(Step<O, ?> step) {
    this.next = step;
  }

  protected abstract void process(Event<I> event);

  public void start() {
  }

  @Override
  public void stop() {
  }

  protected void nextProcess(Event<O> event) {
    if (next != null) {
      next.process(event);
    }
  }

}
