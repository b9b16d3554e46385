package com.garletia.analytics.collector.metrics;

import com.garletia.analytics.collector.log.LogWriter;
import com.garletia.analytics.collector.log.MetricRecord;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventConsumer;
import com.garletia.analytics.collector.pipeline.Fact;

/**
 * Creates line-based metrics. A line-based metric
 * is a single line entry, unrelated to other line-based lines.
 * This is in contrast to JSON-based metric lines, which batches
 * multiple metrics in a single line entry.
 */
public class LineFactLogger implements EventConsumer<Fact>
{
    private final String metricType;
    private final LogWriter output;

    public LineFactLogger(String metricType, LogWriter output)
    {
        this.metricType = metricType;
        this.output = output;
    }

    @Override
    public void consume(Event<Fact> event)
    {
        MetricRecord record = MetricRecord.convert(metricType, event);
        output.write(record.toString());
    }
}
