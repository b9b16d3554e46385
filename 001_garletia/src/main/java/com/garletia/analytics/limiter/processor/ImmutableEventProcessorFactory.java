package com.garletia.analytics.limiter.processor;

import com.garletia.analytics.limiter.EventProcessor;

import java.io.Serializable;

/**
 * Simple immutable implementation of EventProcessor.Factory. It is serializable assuming the
 * compound dimension names, if specified, are themselves serializable.
 * 
 */
public class ImmutableEventProcessorFactory implements EventProcessor.Factory, Serializable {
  /**
   * Keeping this value fixed lets previously serialized factories deserialize.
   */
  private static final long serialVersionUID = -8928179259167759874L;
  private final ImmutableEventProcessorConfig config;

  public ImmutableEventProcessorFactory(ImmutableEventProcessorConfig config) {
    this.config = config;
  }

  @Override
  public EventProcessor createProcessor() {
    return new EventProcessorImpl(this.config);
  }

}
