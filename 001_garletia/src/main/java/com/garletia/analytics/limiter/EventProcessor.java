package com.garletia.analytics.limiter;

import java.util.Collection;

/**
 * Interface for pushing events, processing them and
 * generating limited event aggregates.
 */
public interface EventProcessor {
	public abstract void setConfiguration(EventProcessorConfig config);

	public abstract EventProcessorConfig getConfiguration();

	/**
	 * Appends the collection of events. This does not perform any optimization 
	 * not can it perform any validation against dimension value collisions.
	 * @param events
	 */
	public abstract void append(Collection<? extends UserEvent> events);

	public abstract int getInputEventCount();

	public abstract int getOutputEventCount();

	/**
	 * 
	 * @return The event processor result.  This result is never null, 
	 * but may be empty.  
	 */
	public abstract EventProcessorResult retrieveProcessorResult();

	/**
	 * Convenience class that instantiates a new EventProcessor.
	 *
	 */
	public interface Factory {
		public abstract EventProcessor createProcessor();
	}

}
