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
        Long source_metric = f.getLongMetric(inputMetric);
        if(source_metric != null)
        {
            f.setLongMetric(outputMetric, source_metric);
        }
        return Collections.singleton(event);
    }
}
