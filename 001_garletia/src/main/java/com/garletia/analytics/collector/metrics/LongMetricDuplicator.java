/*
 * Copies a long metric to a second field name on the same fact, in place, and passes the event on
 * as a one-element collection.
 */
package com.garletia.analytics.collector.metrics;

import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.Fact;

import java.util.Collection;
import java.util.Collections;

/**
 * Duplicates a Long metric field, using a new field name.
 */
public class LongMetricDuplicator implements EventMapper<Fact, Fact>
{
    String inputMetric;
    String outputMetric;

    public LongMetricDuplicator(String inputMetric, String outputMetric)
    {
        this.inputMetric = inputMetric;
        this.outputMetric = outputMetric;
    }

    @Override
    public Collection<Event<Fact>> process(Event<Fact> event)
    {
        Fact f = event.getValue();
        Long sourceMetric = f.getLongMetric(inputMetric);
        // A missing source leaves the fact untouched, so the output field is neither set nor
        // cleared. When the source is present, any existing output value is overwritten.
        if(sourceMetric != null)
        {
            f.setLongMetric(outputMetric, sourceMetric);
        }
        return Collections.singleton(event);
    }
}
