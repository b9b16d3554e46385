/*
 * Pairs a pipeline with a correlator. Both are set once in the constructor and only read
 * afterwards.
 */
package com.garletia.analytics.collector.pipeline;

public final class EventPipelineInfo<S> {
  private final EventPipeline<S> pipeline;
  private final EventCorrelator correlator;

  public EventPipelineInfo(EventPipeline<S> pipeline, EventCorrelator correlator) {
    this.pipeline = pipeline;
    this.correlator = correlator;
  }

  public EventPipeline<S> getPipeline() {
    return pipeline;
  }

  public EventCorrelator getCorrelator() {
    return correlator;
  }
}
