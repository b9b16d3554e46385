/*
 * Fans each incoming event out to every pipeline in its collection, in iteration order, and stops
 * them all when stopped itself. It emits nothing of its own, hence the Void output.
 */
package com.garletia.analytics.collector.pipeline;

import java.util.Collection;

final class ForkStep<I> extends Step<I, Void> {

    private final Collection<EventPipeline<I>> pipelines;

    ForkStep(Collection<EventPipeline<I>> pipelines) {
        this.pipelines = pipelines;
    }

    @Override
    protected void process(Event<I> event) {
        for (EventPipeline<I> pipeline : pipelines) {
            // The same event instance goes to each pipeline, so an in-place change made by one
            // pipeline is visible to the others.
            pipeline.submit(event);
        }
    }

    @Override
    public void stop() {
        for (EventPipeline<I> pipeline : pipelines) {
            pipeline.stop();
        }
    }
}
