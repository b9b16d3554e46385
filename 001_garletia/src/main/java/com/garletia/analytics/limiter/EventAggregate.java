package com.garletia.analytics.limiter;

import com.garletia.analytics.limiter.data.OtherValue;
import com.garletia.analytics.limiter.data.ValueVector;

/**
 * The representation of the UserEvent, and the values in it, when Aggregated.
 * This is used as the output of a strategy and the input of the aggregator.
 * It provides the Aggregator a way to quickly access certain types of data.
 *
 */
public interface EventAggregate {
	public static final Object OTHER = OtherValue.OTHER;
	
	public void addEvent(UserEvent event);
	public UserEvent getSampleEvent();
	public Object[] getCollapsibleValues();
	public NamePath[] getCollapsibleDimensions();
	public MetricAggregate[] getMetricAggregates();
	public ValueVector getValueVector();
	public int getEventCount();
	public int addEventCount(int addThis);

}
