/*
 * Handles connector message notifications by building metric tags from the application
 * configuration id and the endpoint path. It then passes those tags, with the resource identifier
 * as flow name, to the inherited start/end handling.
 */
package com.garletia.dias.agent.listeners.impl;

import com.google.common.collect.Lists;
import com.garletia.dias.common.metric.io.TagValues;
import com.garletia.dias.util.Tuple;

import java.net.URI;
import java.util.List;

import org.mule.api.context.notification.ConnectorMessageNotificationListener;
import org.mule.context.notification.ConnectorMessageNotification;

/**
 * {@link ConnectorMessageNotificationListener} implementation to support
 * connector messages monitoring.
 *
 */
public class ConnectorMsgNotificationListener
        extends BaseConnectorMsgListener implements
        ConnectorMessageNotificationListener<ConnectorMessageNotification> {

    @Override
    public void onNotification(final ConnectorMessageNotification notification) {
        final String appId = notification.getFlowConstruct().getMuleContext()
                .getConfiguration().getId();

        final String flowName = notification.getResourceIdentifier();
        final String endpoint = URI.create(notification.getEndpoint())
                .getPath();
        // The configuration id fills both org_id and app_id, and response_type is always OK here.
        final List<Tuple<String, String>> tags = Lists.newArrayList(
                Tuple.tuple("org_id", appId),
                Tuple.tuple("app_id", appId),
                Tuple.tuple("endpoint", endpoint),
                Tuple.tuple("endpoint_type",
                        "http"),
                Tuple.tuple("response_type",
                        TagValues.OK));

        this.processAction(notification, flowName, tags);

    }

}
