/*
 * Builds a metric key from the metric name, resource identifier and tag values, then fetches or
 * creates the shared InvocationMetrics for that key. Durations are measured from a start time
 * stored on the Mule message.
 */
package com.garletia.dias.common.metric;

import com.garletia.dias.util.Tuple;

import java.util.HashSet;
import java.util.List;

import org.mule.api.MuleMessage;
import org.mule.api.transport.PropertyScope;

public abstract class MetricNotification {

	
	protected  InvocationMetrics createMetric(String metricName, String resourceIdentifier, List<Tuple<String, String>> tags) {
		
		// Holds the name, the identifier and one slot per tag, so only tag values, not tag keys,
		// feed the key.
		String[] keyParts = new String[tags.size()+2];
		int i=0;
		keyParts[i++] = metricName;
		keyParts[i++] = resourceIdentifier;
		for(Tuple<String, String> tag : tags) {
			keyParts[i++] = tag._2();
		}
		
		String metricsKey = keyGenerator.key(keyParts);
		
		return InvocationMetrics.getOrCreateInstance(metricsKey, metricName, tags);
	}
	

	
	protected void  markDuration(MuleMessage message, InvocationMetrics metric) {
		
		// The start time must already be set as a Long in invocation scope; the elapsed time is in
		// milliseconds.
		Long startTime = (Long) message.getProperty(MC_START_TIME, PropertyScope.INVOCATION);
		metric.addInvocationExecutionTime(System.currentTimeMillis() - startTime);
	}
	
	protected static HashSet<String> messageIds = new HashSet<String>();
	protected static final String MC_START_TIME = "mc_start_time";
	
	private static final InvocationKeyGenerator.CamelCaseKeyGenerator keyGenerator = new InvocationKeyGenerator.CamelCaseKeyGenerator();
}
