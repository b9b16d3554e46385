/*
 * Ends a pipeline by handing each event to an EventConsumer and emits nothing.
 */
package com.garletia.analytics.collector.pipeline;

final class TerminatingStep<I> extends Step<I, Void> {

  private final EventConsumer<I> consumer;

  TerminatingStep(EventConsumer<I> consumer) {
    this.consumer = consumer;
  }

  @Override
  protected void process(Event<I> event) {
    consumer.consume(event);
  }

  @Override
  public void stop() {
    // Stop reaches the consumer only if it implements Stoppable.
    if (consumer instanceof Stoppable) {
      ((Stoppable) consumer).stop();
    }
  }

}
