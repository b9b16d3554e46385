/*
 * Converts connector message notifications into app_inbound_metric timings. A start action stamps
 * the message with the current time and adds its unique id to the inherited messageIds collection.
 * A later end action builds the metric only for an id already in that collection, passes the
 * message to markDuration and marks success. Subclasses supply the flow name and tags.
 */
package com.garletia.dias.agent.listeners.impl;

import com.garletia.dias.common.metric.InvocationMetrics;
import com.garletia.dias.common.metric.MetricNotification;
import com.garletia.dias.util.Tuple;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.api.transport.PropertyScope;
import org.mule.context.notification.BaseConnectorMessageNotification;

abstract class BaseConnectorMsgListener extends MetricNotification {

    void processAction(final BaseConnectorMessageNotification notification,
            final String flowName, final List<Tuple<String, String>> tags) {
        final int action = notification.getAction();
        // Any action other than the four codes below is only logged, so it neither starts nor
        // finishes a measurement.
        switch (action) {

        // message received / dispatch begin
        case 801:
        case 804:
            this.recordStartTime(notification);
            messageIds.add(notification.getSource().getUniqueId());
            break;
        // dispatch end / message complete
        case 805:
        case 853:
            // An end with no recorded start is skipped. The id stays in the collection here; only
            // the exception listener removes one.
            final boolean marked = messageIds.contains(notification.getSource()
                    .getUniqueId());
            if (marked) {

                final InvocationMetrics metric = createMetric(
                        "app_inbound_metric",
                        flowName, tags);
                markDuration(notification.getSource(), metric);
                metric.markSuccess();
            }
            break;
        default:
            LOGGER.debug("notification action not supported {} ",
                    notification.getActionName());

        }
    }

    private void recordStartTime(
            final BaseConnectorMessageNotification notification) {
        // The time is stored as epoch milliseconds in invocation scope under MC_START_TIME.
        notification.getSource().setProperty(
                MC_START_TIME,
                System.currentTimeMillis(), PropertyScope.INVOCATION);
    }

    private static final Logger LOGGER = LogManager
            .getLogger(MsgProcessorNotificationListener.class);

}
