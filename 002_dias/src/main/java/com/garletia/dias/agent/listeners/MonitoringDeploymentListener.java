/*
 * Attaches monitoring notification listeners to each Mule application as its deployment proceeds.
 * The listener instances come in through the constructor and are shared with whatever built this
 * object. Only the context-configured callback does any work: it registers the endpoint, exception
 * and connector listeners into that application's context. Every other deployment and undeployment
 * callback is empty.
 */
package com.garletia.dias.agent.listeners;

import com.garletia.dias.agent.listeners.impl.ConnectorMsgNotificationListener;
import com.garletia.dias.agent.listeners.impl.EndpointMsgNotificationListener;
import com.garletia.dias.agent.listeners.impl.ExceptionMsgNotificationListener;
import com.garletia.dias.agent.listeners.impl.MsgProcessorNotificationListener;
import com.garletia.dias.common.metric.MetricNotification;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.api.MuleContext;
import org.mule.context.notification.NotificationException;
import org.mule.module.launcher.DeploymentListener;

public class MonitoringDeploymentListener extends MetricNotification implements
        DeploymentListener {

    private ConnectorMsgNotificationListener connectorMsgNotificationListener;

    private EndpointMsgNotificationListener endpointMsgNotificationListener;

    private ExceptionMsgNotificationListener exceptionMsgNotificationListener;

    /**
     * Keeps references to the listener objects rather than copies, so every application's context
     * receives the same instances, and one listener object gets events from all applications.
     */
    public MonitoringDeploymentListener(
            final EndpointMsgNotificationListener endpointMsgNotificationListener,
            final ConnectorMsgNotificationListener connectorMsgNotificationListener,
            final MsgProcessorNotificationListener msgProcessorNotificationListener,
            final ExceptionMsgNotificationListener exceptionMsgNotificationListener) {
        this.endpointMsgNotificationListener = endpointMsgNotificationListener;
        this.connectorMsgNotificationListener = connectorMsgNotificationListener;
        this.exceptionMsgNotificationListener = exceptionMsgNotificationListener;
    }

    /**
     * Failures, starts and successes need no handling here, because registration already happens
     * at the context-configured stage.
     */
    @Override
    public void onDeploymentFailure(final String artifactName,
            final Throwable cause) {
    }

    @Override
    public void onDeploymentStart(final String artifactName) {
    }

    @Override
    public void onDeploymentSuccess(final String artifactName) {
    }

    /**
     * Runs once per application after its context is configured. The listeners are registered in
     * the order endpoint, exception, connector. A NotificationException stops the remaining
     * registrations for that application; the earlier ones stay in place. The error is logged
     * rather than rethrown, so deployment continues without full monitoring.
     */
    @Override
    public void onMuleContextConfigured(final String artifactName,
            final MuleContext context) {
        try {

            LOGGER.info("Registering Notification Listeners for App {}",
                    artifactName);

            context.registerListener(endpointMsgNotificationListener);
            context.registerListener(exceptionMsgNotificationListener);
            context.registerListener(connectorMsgNotificationListener);

        } catch (final NotificationException e) {
            LOGGER.error("Could not Register Notification Listeners for app {}: {}",
                    artifactName, e.getMessage());
        }
    }

    @Override
    public void onMuleContextCreated(final String artifactName,
            final MuleContext context) {
    }

    @Override
    public void onMuleContextInitialised(final String artifactName,
            final MuleContext context) {
    }

    @Override
    public void onUndeploymentFailure(final String artifactName,
            final Throwable cause) {
    }

    @Override
    public void onUndeploymentStart(final String artifactName) {
    }

    @Override
    public void onUndeploymentSuccess(final String artifactName) {
    }

    /**
     * Static, so it is initialised with the class and is ready before any callback runs, even
     * though it is declared after the methods.
     */
    private static final Logger LOGGER = LogManager
            .getLogger(MonitoringDeploymentListener.class);

}
