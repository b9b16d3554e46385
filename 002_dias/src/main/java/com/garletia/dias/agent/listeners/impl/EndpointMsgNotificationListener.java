/*
 * Handles endpoint message notifications the same way as the connector listener, but its tags name
 * the flow through flow_id and leave out org_id and endpoint_type.
 */
package com.garletia.dias.agent.listeners.impl;

import com.google.common.collect.Lists;
import com.garletia.dias.common.metric.io.TagValues;
import com.garletia.dias.util.Tuple;

import java.util.List;

import org.mule.api.context.notification.EndpointMessageNotificationListener;
import org.mule.context.notification.EndpointMessageNotification;

/**
 * {@link EndpointMessageNotificationListener} implementation to support
 * endpoint messages monitoring.
 */
public class EndpointMsgNotificationListener extends BaseConnectorMsgListener
        implements EndpointMessageNotificationListener<EndpointMessageNotification> {

    @Override
    public void onNotification(final EndpointMessageNotification notification) {
        // The application id comes from the notification source's context rather than from a flow
        // construct.
        final String appId = notification.getSource().getMuleContext().getConfiguration().getId();
        final String flowName = notification.getResourceIdentifier();
        // The path is read from the already parsed endpoint URI, so no string parsing happens
        // here.
        final String endpoint = notification.getImmutableEndpoint().getEndpointURI().getPath();
        final List<Tuple<String, String>> tags = Lists.newArrayList(
                Tuple.tuple("app_id", appId),
                Tuple.tuple("flow_id", flowName),
                Tuple.tuple("endpoint", endpoint),
                Tuple.tuple("response_type", TagValues.OK));

        processAction(notification, flowName, tags);

    }
}
