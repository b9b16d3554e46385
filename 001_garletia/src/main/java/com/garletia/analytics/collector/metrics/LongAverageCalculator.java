package com.garletia.analytics.collector.metrics;

import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.Fact;
import com.garletia.analytics.collector.pipeline.ScheduledLimiterAndAggregator;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Calculates the average from two long metrics and appends the result to the output fact.
 */
public class LongAverageCalculator implements EventMapper<Fact, Fact>
{
    String inputBaseMetric;
    String outputAverageMetric;

    /**
     *
     * @param inputBaseMetric The base metric. This mapper looks up the count and sum
     *                        metrics derived from this name.
     * @param outputAverageMetric Name of the field that will be appended to the output fact.
     *                            It contains the result of the calculation.
     *                            Note that if the base count is 0 (no values) this field will not be set.
     */
    public LongAverageCalculator(String inputBaseMetric, String outputAverageMetric)
    {
        this.inputBaseMetric = inputBaseMetric;
        this.outputAverageMetric = outputAverageMetric;
    }

    @Override
    public Collection<Event<Fact>> process(Event<Fact> event)
    {
        Fact m = event.getValue();

        Long count = m.getLongMetric(ScheduledLimiterAndAggregator.toCountMetric(inputBaseMetric));
        Long sum = m.getLongMetric(ScheduledLimiterAndAggregator.toSumMetric(inputBaseMetric));

        if(ObjectUtils.defaultIfNull(count, 0L) != 0 && sum != null)
        {
            m.setLongMetric(outputAverageMetric, sum/count);
        }

        return Collections.singleton(event);
    }
}
