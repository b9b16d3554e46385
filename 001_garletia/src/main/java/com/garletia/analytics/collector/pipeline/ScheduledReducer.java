/*
 * Buffers incoming events in a collector and, on each scheduled tick, sends downstream the
 * collector's aggregated output plus any events from an optional post producer. Both collector and
 * optionalPostProducer are protected and may be set after construction; while collector is null,
 * input is dropped and ticks do nothing.
 */
package com.garletia.analytics.collector.pipeline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScheduledReducer<I, O> extends Step<I, O> {

  private static final Logger LOGGER = LogManager.getLogger(AsyncProcessor.class);

  @Nullable
  protected EventCollector<I, O> collector;
  @Nullable
  protected EventProducer<O> optionalPostProducer;
  @Nullable
  private Future<?> scheduledTask;

  private final ScheduledExecutorService executor;
  private final long delay;
  private final long period;

  /**
   * The first tick runs immediately; period is in milliseconds.
   */
  public ScheduledReducer(ScheduledExecutorService executor, long period) {
    this(executor, 0L, period);
  }

  public ScheduledReducer(ScheduledExecutorService executor, long delay, long period) {
    this.executor = executor;
    this.delay = delay;
    this.period = period;
  }

  @Override
  protected void process(Event<I> event) {
    if (collector != null) {
      collector.add(event);
    }
  }

  @Override
  public void start() {
    scheduledTask = executor.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        if (collector == null) {
          return;
        }
        try {
          // process and this tick run on different threads, so the collector must tolerate
          // concurrent add and collect, which SynchronizedEventCollector provides.
          Collection<Event<O>> aggregatedEvents = collector.collect();

          if (optionalPostProducer != null) {
            // Copy first so the collector's returned collection is never modified, whatever its
            // type.
            aggregatedEvents = new ArrayList<>(aggregatedEvents);
            aggregatedEvents.addAll(optionalPostProducer.produce());
          }

          for (Event<O> event : aggregatedEvents) {
            nextProcess(event);
          }
        } catch (Exception e) {
          LOGGER.error("Exception inside ScheduledAggregationStep thread", e);
        }
      }
    }, delay, period, TimeUnit.MILLISECONDS);
  }

  @Override
  public void stop() {
    if (scheduledTask != null) {
      scheduledTask.cancel(false);
      scheduledTask = null;
    }
  }

}
