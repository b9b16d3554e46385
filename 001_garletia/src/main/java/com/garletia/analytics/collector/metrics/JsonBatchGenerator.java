/*
 * Streams metric events into one JSON object per batch, written with Jackson into an in-memory
 * buffer. startBatch takes the first fact from the commons producer, merges its dimensions with
 * the metric event's commons, and writes the header and an open events array. putEvent then
 * appends one object per metric event, and generateJson closes the array, adds a metadata block
 * and returns the text. Callers check isBatchLimitReached between events and use startNextBatch to
 * open the next batch under the next batch id.
 */
package com.garletia.analytics.collector.metrics;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventProducer;
import com.garletia.analytics.collector.pipeline.Fact;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Creates event batches that are then consumable by json-consumers.
 */
public class JsonBatchGenerator
{

    private final EventProducer<Fact> commonsProducer;
    /**
     * Event time rounded down to the start of its collection interval, shared by every batch this
     * generator writes.
     */
    private final long time;
    private final String type;
    private final ImmutableMap<String, String> commons;
    private final JsonFactory jsonFactory;
    private final BatcherSettings batcherSettings;

    /**
     * Zero for the first batch. Only startNextBatch increments it and generateJson never resets
     * it, so ids keep rising across batches.
     */
    private int currentBatchId = 0;
    private int numEvents = 0;
    /**
     * Set when any event put into the current batch was aggregated or limited. Both flags are
     * written into the metadata and cleared by generateJson.
     */
    private boolean aggregated = false;
    private boolean limited = false;

    /**
     * Non-null only between startBatch and generateJson; isBatchStarted and the precondition
     * checks rely on this.
     */
    private @Nullable ByteArrayOutputStream out;
    private @Nullable JsonGenerator jsonGenerator;

    /**
     * A batch counts as full at 100 events or when its written plus buffered output exceeds 15000
     * bytes, whichever comes first.
     */
    private static final int MAX_BATCH_SIZE = 100;
    private static final int MAX_JSON_SIZE = 15000;
    private static final String FORMAT_FIELD = "format";
    private static final String TIME_FIELD = "time";
    private static final String TYPE_FIELD = "type";
    private static final String COMMONS_FIELD = "commons";
    private static final String EVENTS_FIELD = "events";
    private static final String DIMENSIONS_FIELD = "dimensions";
    private static final String FACTS_FIELD = "facts";
    private static final String METADATA_FIELD = "metadata";
    private static final String BATCH_ID_FIELD = "batch_id";
    private static final String AGGREGATED_FIELD = "aggregated";
    private static final String LIMITED_FIELD = "limited";
    private static final String PRODUCER_NAME_FIELD = "producer_name";
    private static final String PRODUCER_VERSION_FIELD = "producer_version";

    private static final String METRIC_FORMAT_VERSION = "v2";

    /**
     * Keys written under commons for the current batch; putEvent reads it to leave those keys out
     * of each event's dimensions.
     */
    private Map<String, String> combinedCommons = new HashMap<>();

    public JsonBatchGenerator(EventProducer<Fact> commonsProducer,
                              MetricEvent metricEvent,
                              JsonFactory jsonFactory,
                              BatcherSettings batcherSettings,
                              long collectionInterval)
    {
        this.commonsProducer = commonsProducer;
        // Rounds down to a multiple of the interval: time 12345 with interval 1000 gives 12345 -
        // 345 = 12000. An interval of zero makes the remainder throw ArithmeticException.
        this.time = metricEvent.getTime() - metricEvent.getTime() % collectionInterval;
        this.type = metricEvent.getType();
        this.commons = metricEvent.getCommons();
        this.jsonFactory = jsonFactory;
        this.batcherSettings = batcherSettings;
    }

    /**
     * Start the first batch if there is any common value found.
     *
     * @return true if the batch was successfully started. false if the batch
     * was not started as no commons were found.
     * @throws IOException
     */
    public boolean startBatch() throws IOException
    {
        Collection<Event<Fact>> processed = commonsProducer.produce();
        // With no commons event, no stream or generator is created, so isBatchStarted stays as it
        // was.
        if(processed.isEmpty())
        {
            return false;
        }
        // Only the first produced event is used; any further events are ignored.
        Fact fact = processed.iterator().next().getValue();

        combinedCommons = new HashMap<>();
        for (Map.Entry<String, String> entry : fact.getDimensionMap().entrySet())
        {
            String dimension = entry.getKey();
            String dimensionValue = entry.getValue();
            combinedCommons.put(dimension, dimensionValue);
        }
        // Added after the fact dimensions, so on a shared key the metric event's commons value
        // wins.
        combinedCommons.putAll(commons);

        out = new ByteArrayOutputStream();
        jsonGenerator = jsonFactory.createGenerator(out, JsonEncoding.UTF8);
        jsonGenerator.writeStartObject();

        jsonGenerator.writeStringField(FORMAT_FIELD, METRIC_FORMAT_VERSION);
        jsonGenerator.writeNumberField(TIME_FIELD, this.time);
        jsonGenerator.writeStringField(TYPE_FIELD, this.type);
        jsonGenerator.writeFieldName(COMMONS_FIELD);

        jsonGenerator.writeStartObject();
        for (Map.Entry<String, String> entry : combinedCommons.entrySet())
        {
            jsonGenerator.writeStringField(entry.getKey(), entry.getValue());
        }
        jsonGenerator.writeEndObject();

        jsonGenerator.writeFieldName(EVENTS_FIELD);
        // Left open for putEvent to append to; generateJson closes it.
        jsonGenerator.writeStartArray();
        // Reset per batch so the size limit counts only this batch's events.
        numEvents = 0;
        return true;
    }

    public void startNextBatch() throws IOException
    {
        // Incremented before starting so the new batch's metadata carries the next id.
        currentBatchId++;
        startBatch();
    }

    public boolean isBatchLimitReached()
    {
        Preconditions.checkNotNull(out, "Output stream is not available");
        // getOutputBuffered adds bytes Jackson holds but has not yet flushed to out, so the byte
        // limit covers everything written so far.
        return numEvents >= MAX_BATCH_SIZE || out.size() + jsonGenerator.getOutputBuffered() > MAX_JSON_SIZE;
    }

    public boolean isBatchStarted()
    {
        return out != null;
    }

    /**
     * Completes the current batch and creates the log entry.
     *
     * @return The string for the batch.
     * @throws IOException
     */
    public String generateJson() throws IOException
    {
        Preconditions.checkNotNull(out, "Output stream is not available");
        Preconditions.checkNotNull(jsonGenerator, "JSON generator is not available");
        // Closes the events array opened in startBatch; metadata follows it inside the same root
        // object.
        jsonGenerator.writeEndArray();

        jsonGenerator.writeFieldName(METADATA_FIELD);
        jsonGenerator.writeStartObject();
        jsonGenerator.writeNumberField(BATCH_ID_FIELD, currentBatchId);
        jsonGenerator.writeBooleanField(AGGREGATED_FIELD, aggregated);
        jsonGenerator.writeBooleanField(LIMITED_FIELD, limited);
        // Producer name and version come from the manifest attributes of the package this class is
        // loaded from.
        jsonGenerator.writeStringField(PRODUCER_NAME_FIELD,
                this.getClass().getPackage().getImplementationTitle());
        jsonGenerator.writeStringField(PRODUCER_VERSION_FIELD,
                this.getClass().getPackage().getImplementationVersion());
        jsonGenerator.writeEndObject();

        // Closing flushes the generator's buffered bytes into out before the array is read.
        jsonGenerator.close();
        String jsonOutput = new String(out.toByteArray(), StandardCharsets.UTF_8);

        // Dropping stream and generator ends the batch: isBatchStarted turns false and putEvent
        // fails its precondition until a new batch is started.
        jsonGenerator = null;
        out = null;
        aggregated = false;
        limited = false;
        return jsonOutput;
    }

    public void putEvent(MetricEvent metricEvent) throws IOException
    {
        Preconditions.checkNotNull(jsonGenerator, "JSON generator is not available");
        // Flags accumulate with OR, so one aggregated event marks the whole batch aggregated until
        // generateJson clears it.
        this.aggregated |= metricEvent.isAggregated();
        this.limited |= metricEvent.isLimited();
        // Nested events wrap their facts in a facts object beside an optional metric_name and
        // dimensions. Flat events carry the fact fields directly in the event object.
        if (this.batcherSettings.isNested())
        {
            // Nested format
            jsonGenerator.writeStartObject();

            // Add support for specifying a custom metric name.
            String metricName = metricEvent.getCustomMetricName();
            if(metricName != null)
            {
                jsonGenerator.writeStringField("metric_name", metricEvent.getCustomMetricName());
            }
            // This adds custom dimensions.
            ImmutableMap<String, String> metricDimensions = metricEvent.getCustomDimensions();
            // An empty custom-dimension map writes no dimensions field. A non-empty map whose keys
            // are all commons still writes an empty dimensions object.
            if(!metricDimensions.isEmpty())
            {
                jsonGenerator.writeFieldName(DIMENSIONS_FIELD);

                jsonGenerator.writeStartObject();
                for (Map.Entry<String, String> entry : metricEvent.getCustomDimensions().entrySet())
                {
                    // Skip dimensions already written as commons.
                    if (!this.combinedCommons.containsKey(entry.getKey()))
                    {
                        jsonGenerator.writeStringField(entry.getKey(), entry.getValue());
                    }
                }
                jsonGenerator.writeEndObject();
            }

            jsonGenerator.writeFieldName(FACTS_FIELD);
            jsonGenerator.writeStartObject();
            writeFactFields(metricEvent);

            // Closes the facts object; the shared call below closes the event object in both
            // formats.
            jsonGenerator.writeEndObject();
        }
        else
        {
            // Flat format
            jsonGenerator.writeStartObject();
            writeFactFields(metricEvent);
        }
        jsonGenerator.writeEndObject();
        // Counted only after the event is fully written, for isBatchLimitReached.
        numEvents++;
    }

    /**
     * Writes each fact as a field of the currently open object. Long and Double become JSON
     * numbers, while anything else, including Integer and null, is written as the String.valueOf
     * text: an Integer 5 becomes "5" and null becomes "null".
     */
    private void writeFactFields(MetricEvent metricEvent) throws IOException
    {
        Preconditions.checkNotNull(jsonGenerator, "JSON generator is not available");
        for (Map.Entry<String, Object> entry : metricEvent.getFacts().entrySet())
        {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Long)
            {
                jsonGenerator.writeNumberField(key, (Long) value);
            }
            else if (value instanceof Double)
            {
                jsonGenerator.writeNumberField(key, (Double) value);
            }
            else
            {
                jsonGenerator.writeStringField(key, String.valueOf(value));
            }
        }
    }
}
