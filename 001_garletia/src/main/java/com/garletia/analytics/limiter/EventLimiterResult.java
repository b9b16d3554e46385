/*
 * Declares the result of limiting events: limited and aggregated flags, unaggregated events,
 * aggregates, retained values and a sample.
 */
package com.garletia.analytics.limiter;

public interface EventLimiterResult {
	public boolean isLimited();
	public boolean isAggregated();
	public UserEvent[] getEventsNotAggregated();
	public EventAggregate[] 	getEventAggregates();
	public Object[]					getRetainingValues();
	public UserEvent getSampleEvent();

}
