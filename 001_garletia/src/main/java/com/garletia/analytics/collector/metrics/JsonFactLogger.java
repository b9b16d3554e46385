/*
 * Groups metric facts into JSON batches, one batch stream per distinct commons map, and writes
 * finished batches to a log writer. Each event is converted to a MetricEvent and routed under one
 * lock to the JsonBatchGenerator for its commons. Batches are flushed when the generator reports
 * its limit, or when a fixed-rate task started by the constructor calls writeBatcher. Three maps
 * share the same commons keys: the generator, a flag saying the next event must open a new batch,
 * and the time that opened the latest generator. After a periodic flush the flag is set, so the
 * next event starts a fresh batch.
 */
package com.garletia.analytics.collector.metrics;

import com.fasterxml.jackson.core.JsonFactory;
import com.google.common.collect.ImmutableMap;
import com.garletia.analytics.collector.log.LogWriter;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventConsumer;
import com.garletia.analytics.collector.pipeline.EventProducer;
import com.garletia.analytics.collector.pipeline.Fact;
import com.garletia.analytics.collector.pipeline.FactMeta;
import com.garletia.analytics.collector.pipeline.Stoppable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates batched metric logs for Json based metrics polling pipeline.
 */
public class JsonFactLogger implements EventConsumer<Fact>, Stoppable
{
    private static final Logger LOGGER = LogManager.getLogger(JsonFactLogger.class);

    private final FactMeta factMeta;
    private final EventProducer<Fact> commonsProducer;
    /**
     * Milliseconds, used as both the timer period and the bucket width in isSameBatchTime, so it
     * must be positive: scheduleAtFixedRate rejects a zero or negative period.
     */
    private final long collectionInterval;
    private final LogWriter output;
    private final ImmutableMap<String, BatcherSettings> batcherSettingsMap;
    private final JsonFactory jsonFactory;
    private final boolean writeBatchOnStop;

    /**
     * Set by the constructor and cleared by stop, so a second stop skips the cancel.
     */
    private @Nullable Future<?> scheduledTask;

    @GuardedBy("metricBatcherLock")
    private final Map<ImmutableMap<String, String>, JsonBatchGenerator> generatorMap = new HashMap<ImmutableMap<String, String>, JsonBatchGenerator>();
    @GuardedBy("metricBatcherLock")
    private final Map<ImmutableMap<String, String>, MutableBoolean> needStartBatchMap = new HashMap<ImmutableMap<String, String>, MutableBoolean>();
    @GuardedBy("metricBatcherLock")
    private final Map<ImmutableMap<String, String>, MutableLong> lastBatchTimeMap = new HashMap<ImmutableMap<String, String>, MutableLong>();

    private final Object metricBatcherLock = new Object();

    public JsonFactLogger(
            final FactMeta factMeta,
            final EventProducer<Fact> commonsProducer,
            ScheduledExecutorService executor,
            final long collectionInterval,
            final LogWriter output,
            final ImmutableMap<String, BatcherSettings> batcherSettingsMap,
            final boolean writeBatchOnStop)
    {
        this(factMeta, commonsProducer, executor, collectionInterval, output, new JsonFactory(), batcherSettingsMap, writeBatchOnStop);
    }

    /**
     * Passes false for writeBatchOnStop, so stop discards any unwritten batch.
     */
    public JsonFactLogger(
            final FactMeta factMeta,
            final EventProducer<Fact> commonsProducer,
            ScheduledExecutorService executor,
            final long collectionInterval,
            final LogWriter output,
            final ImmutableMap<String, BatcherSettings> batcherSettingsMap)
    {
        this(factMeta, commonsProducer, executor, collectionInterval, output, new JsonFactory(), batcherSettingsMap, false);
    }

    /**
     * Package-private so a JsonFactory can be supplied; the public constructors create a new one.
     */
    JsonFactLogger(
            final FactMeta factMeta,
            final EventProducer<Fact> commonsProducer,
            ScheduledExecutorService executor,
            final long collectionInterval,
            final LogWriter output,
            final JsonFactory jsonFactory,
            final ImmutableMap<String, BatcherSettings> batcherSettingsMap,
            final boolean writeBatchOnStop)
    {
        this.factMeta = factMeta;
        this.commonsProducer = commonsProducer;
        this.collectionInterval = collectionInterval;
        this.output = output;
        this.batcherSettingsMap = batcherSettingsMap;
        this.jsonFactory = jsonFactory;
        this.writeBatchOnStop = writeBatchOnStop;

        // The first flush runs one full interval after construction, then again every interval.
        this.scheduledTask = executor.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                writeBatcher();
            }
        }, collectionInterval, collectionInterval, TimeUnit.MILLISECONDS);
    }

    @Override
    public void consume(Event<Fact> event)
    {
        MetricEvent metricEvent = MetricEventUtils.convert(this.factMeta, event, batcherSettingsMap);

        if(metricEvent.getFacts().isEmpty())
        {
            // No metrics to report, we can return early.
            return;
        }

        // Holding the lock keeps the timer's writeBatcher from writing a batch while an event is
        // being added to it.
        synchronized (metricBatcherLock)
        {
            // Exceptions in this block are logged, not rethrown, so a failing event is dropped and
            // consumption continues.
            try
            {
                ImmutableMap<String, String> commons = metricEvent.getCommons();

                JsonBatchGenerator generator = generatorMap.get(commons);

                MutableBoolean needStartBatch = needStartBatchMap.get(commons);
                if (needStartBatch == null)
                {
                    needStartBatch = new MutableBoolean(true);
                    needStartBatchMap.put(commons, needStartBatch);
                }
                MutableLong lastBatchTime = lastBatchTimeMap.get(commons);
                if (lastBatchTime == null)
                {
                    lastBatchTime = new MutableLong(0);
                    lastBatchTimeMap.put(commons, lastBatchTime);
                }

                // This branch will execute only in case of:
                // * No local batch exists for these commons
                // * OR a new batch must be started and the event falls into
                //   a different collection interval than the last batch.
                //
                // The generator is not created for intervals where we don't have any events.
                if (generator == null
                        || (needStartBatch.isTrue()
                        && !isSameBatchTime(metricEvent.getTime(), lastBatchTime.longValue(), collectionInterval)))
                {
                    // Settings are looked up by the event's type, not by its commons.
                    BatcherSettings batcherSettings = batcherSettingsMap.get(metricEvent.getType());
                    // Missing settings are treated as non-nested.
                    if(batcherSettings == null)
                    {
                        batcherSettings = new BatcherSettings(
                                false, Collections.<String>emptySet(), Collections.<String>emptySet());
                    }
                    generator = new JsonBatchGenerator(
                            commonsProducer, metricEvent, jsonFactory, batcherSettings, collectionInterval);

                    // On false the new generator is discarded before it is stored, and the flags
                    // stay unchanged, so the next event tries again.
                    if(!generator.startBatch())
                    {
                        // We are not starting any batch, return early.
                        return;
                    }
                    lastBatchTime.setValue(metricEvent.getTime());
                    needStartBatch.setFalse();
                    generatorMap.put(commons, generator);
                }
                // Reached when a flush happened but the event is in the same interval as the last
                // batch: the existing generator keeps its state and only opens its next batch.
                if (needStartBatch.isTrue())
                {
                    generator.startNextBatch();
                    needStartBatch.setFalse();
                }

                generator.putEvent(metricEvent);

                // A size-triggered flush reopens the batch at once, so needStartBatch stays false.
                if (generator.isBatchLimitReached())
                {
                    output.write(generator.generateJson());
                    generator.startNextBatch();
                }
            }
            catch (Exception e)
            {
                LOGGER.error("Failed to process event", e);
            }
        }
    }

    /**
     * Writes every generator whose batch has started and flags its commons for a new batch.
     * Generators are never removed from the map, so one stays for each commons ever seen. If one
     * write fails, it is logged, its flag is left unchanged, and the loop goes on.
     */
    public void writeBatcher()
    {
        synchronized (metricBatcherLock)
        {
            for (Map.Entry<ImmutableMap<String, String>, JsonBatchGenerator> entry : generatorMap.entrySet())
            {
                ImmutableMap<String, String> commons = entry.getKey();
                JsonBatchGenerator generator = entry.getValue();

                if(generator.isBatchStarted())
                {
                    try
                    {
                        output.write(generator.generateJson());
                        // The flag object is replaced rather than mutated; consume reads it from
                        // the map on each call, so it sees the new one.
                        needStartBatchMap.put(commons, new MutableBoolean(true));
                    }
                    catch (Exception e)
                    {
                        LOGGER.error("Failed to write JSON batch", e);
                    }
                }
            }
        }
    }

    @Override
    public void stop()
    {
        // The intrinsic lock is reentrant, so calling writeBatcher while holding it does not
        // block.
        synchronized (metricBatcherLock)
        {
            if(writeBatchOnStop)
            {
                writeBatcher();
            }

            if (scheduledTask != null)
            {
                // cancel(false) does not interrupt a flush that is already running. That flush
                // needs the lock held here, so it completes only after stop returns.
                scheduledTask.cancel(false);
                scheduledTask = null;
            }
        }
    }

    /**
     * Floors both times to a multiple of interval and compares the results. For interval 1000,
     * times 2500 and 2999 both give 2000, so the result is true; 3000 gives 3000, so the result is
     * false.
     */
    private boolean isSameBatchTime(long time1, long time2, long interval)
    {
        long batchTime1 = time1 - time1 % interval;
        long batchTime2 = time2 - time2 % interval;
        return batchTime1 == batchTime2;
    }
}
