/*
 * Periodically pulls events from an EventProducer on a scheduled executor and pushes each one down
 * the chain; it ignores incoming events, so it acts as a pipeline source. start schedules the
 * pull, and stop may run one last pull before cancelling the schedule.
 */
package com.garletia.analytics.collector.pipeline;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScheduledProducer<O> extends Step<Void, O> {

  private static final Logger LOGGER = LogManager.getLogger(AsyncProcessor.class);

  private final EventProducer<O> eventProducer;
  private final ScheduledExecutorService executor;
  private final int delayInMS;
  private final int periodInMS;
  private final boolean produceOnStop;
  @Nullable
  private Future<?> scheduledTask;

  public ScheduledProducer(EventProducer<O> eventProducer, ScheduledExecutorService executor,
                           int delayInMS, int periodInMS, boolean produceOnStop) {
    this.eventProducer = eventProducer;
    this.executor = executor;
    this.delayInMS = delayInMS;
    this.periodInMS = periodInMS;
    this.produceOnStop = produceOnStop;
  }

  @Override
  protected void process(Event<Void> event) {
  }

  /**
   * Exceptions are logged rather than rethrown, since an exception escaping a scheduleAtFixedRate
   * task would suppress all its later runs.
   */
  private void produce() {
    try {
      for (Event<O> event : eventProducer.produce()) {
        nextProcess(event);
      }
    } catch (Exception e) {
      LOGGER.error("Exception inside ScheduledProducer thread", e);
    }
  }

  @Override
  public void start() {
    scheduledTask = executor.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        produce();
      }
    }, delayInMS, periodInMS, TimeUnit.MILLISECONDS);
  }

  @Override
  public void stop() {
    // The final pull runs on the calling thread, before the schedule is cancelled.
    if (produceOnStop) {
      produce();
    }
    if (scheduledTask != null) {
      scheduledTask.cancel(false);
      scheduledTask = null;
    }
  }

}
