/*
 * Forwards each event to one nested pipeline and stops that pipeline when stopped. It emits
 * nothing itself, hence the Void output.
 */
package com.garletia.analytics.collector.pipeline;

final class PipelineStep<I> extends Step<I, Void> {

    private final EventPipeline<I> pipeline;

    PipelineStep(EventPipeline<I> pipeline) {
        this.pipeline = pipeline;
    }

    @Override
    protected void process(Event<I> event) {
        pipeline.submit(event);
    }

    @Override
    public void stop() {
        pipeline.stop();
    }
}
