/*
 * Records a failed app_inbound_metric when an exception notification wraps a component exception.
 * It reads the flow name, application id and source path from the wrapped event and tags the
 * result FAILED. It then marks duration and failure and drops the message id from the inherited
 * messageIds collection.
 */
package com.garletia.dias.agent.listeners.impl;

import com.google.common.collect.Lists;
import com.garletia.dias.common.metric.InvocationMetrics;
import com.garletia.dias.common.metric.MetricNotification;
import com.garletia.dias.common.metric.io.TagValues;
import com.garletia.dias.util.Tuple;

import java.util.List;

import org.mule.api.MuleEvent;
import org.mule.api.context.notification.ExceptionNotificationListener;
import org.mule.component.ComponentException;
import org.mule.context.notification.ExceptionNotification;

public class ExceptionMsgNotificationListener
        extends MetricNotification
        implements
        ExceptionNotificationListener<ExceptionNotification> {

    @Override
    public void onNotification(final ExceptionNotification notification) {

        final Object source = notification.getSource();
        // Other sources are ignored, so an exception not raised as a ComponentException produces
        // no metric.
        if (source instanceof ComponentException) {
            final ComponentException componentException = (ComponentException) source;
            final MuleEvent muleEvent = componentException.getEvent();

            // The flow name comes from the event's processing-time statistics, not from the
            // notification's resource identifier as in the connector listeners.
            final String flowName = muleEvent.getProcessingTime().getStatistics().getName();

            final String appId = muleEvent.getMuleContext().getConfiguration()
                    .getId();
            final String endpoint = muleEvent.getMessageSourceURI()
                    .getPath();
            final List<Tuple<String, String>> tags = Lists.newArrayList(
                    Tuple.tuple("org_id", appId),
                    Tuple.tuple("app_id", appId),
                    Tuple.tuple("endpoint", endpoint),
                    Tuple.tuple("endpoint_type",
                            "http"),
                    Tuple.tuple("response_type",
                            TagValues.FAILED));

            final InvocationMetrics metric = createMetric(
                    "app_inbound_metric", flowName,
                    tags);
            markDuration(muleEvent.getMessage(), metric);
            metric.markFailure();

            // Removing the id means a later end action for the same message finds no mark and
            // records no success metric, so a failed message is not also counted as a success.
            messageIds.remove(muleEvent.getMessage().getUniqueId());
        }
    }
}
