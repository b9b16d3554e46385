/*
 * Singleton agent service that connects monitoring listeners to Mule applications. On start it
 * creates the listener objects once and registers them in every application already deployed. It
 * then adds a MonitoringDeploymentListener holding the same objects, so applications configured
 * later get them too. On stop it unregisters the listeners from the current applications and
 * removes the deployment listener. Both steps go through the deployment service, which must be set
 * before start. The listener fields survive a stop, so a restart reuses the same instances.
 */
package com.garletia.dias.agent.service;

import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.ConfigurableAgentService;
import com.garletia.dias.agent.listeners.MonitoringDeploymentListener;
import com.garletia.dias.agent.listeners.impl.ConnectorMsgNotificationListener;
import com.garletia.dias.agent.listeners.impl.EndpointMsgNotificationListener;
import com.garletia.dias.agent.listeners.impl.ExceptionMsgNotificationListener;
import com.garletia.dias.agent.listeners.impl.MsgProcessorNotificationListener;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.context.notification.NotificationException;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.DeploymentServiceAware;
import org.mule.module.launcher.application.Application;

/**
 * Service that registers notification listeners on deployed applications to
 * capture runtime events.
 *
 */
@Named("mule.agent.monitoring.service")
@Singleton
public class MonitoringAppService extends ConfigurableAgentService
        implements DeploymentServiceAware {

    private static final Logger LOGGER = LogManager
            .getLogger(MonitoringAppService.class);

    private MsgProcessorNotificationListener msgProcessorNotificationListener;

    private EndpointMsgNotificationListener endpointMsgNotificationListener;
    private ConnectorMsgNotificationListener connectorMsgNotificationListener;
    private ExceptionMsgNotificationListener exceptionMsgNotificationListener;

    private MonitoringDeploymentListener deploymentListener;
    private DeploymentService deploymentService;

    @Inject
    private List<InternalMessageHandler> messageHandlerList;

    /**
     * Receives the runtime's deployment service. doStart, doStop and both helper methods
     * dereference it, so it must arrive before the service starts.
     */
    @Override
    public void setDeploymentService(final DeploymentService deploymentService) {
        this.deploymentService = deploymentService;
    }

    @Override
    public List<InternalMessageHandler> getInternalHandlers() {
        // Copies the injected list so callers cannot modify it.
        return new ArrayList<>(messageHandlerList);
    }

    @Override
    protected void doStart() {
        LOGGER.info("Starting MonitoringAppService");

        // Listeners are created only on the first start. Later starts keep these objects, so
        // unregisterListeners removes exactly what was registered before.
        if (msgProcessorNotificationListener == null) {
            msgProcessorNotificationListener = new MsgProcessorNotificationListener();
        }

        if (endpointMsgNotificationListener == null) {
            endpointMsgNotificationListener = new EndpointMsgNotificationListener();
        }

        if (exceptionMsgNotificationListener == null) {
            exceptionMsgNotificationListener = new ExceptionMsgNotificationListener();
        }

        if (connectorMsgNotificationListener == null) {
            connectorMsgNotificationListener = new ConnectorMsgNotificationListener();
        }

        // Built after all four listeners exist, so it always receives non-null instances shared
        // with registerListeners.
        if (deploymentListener == null) {
            deploymentListener = new MonitoringDeploymentListener(
                    endpointMsgNotificationListener,
                    connectorMsgNotificationListener,
                    msgProcessorNotificationListener,
                    exceptionMsgNotificationListener);
        }

        // Removes these instances from every current application before registering them again. A
        // restart therefore starts from the same state as a first start.
        unregisterListeners();
        this.registerListeners();

        // Added only after the existing applications are handled. From this point on, newly
        // configured applications are covered by the deployment listener instead of this loop.
        deploymentService.addDeploymentListener(deploymentListener);
    }

    @Override
    protected void doStop() {
        LOGGER.info("Stopping MonitoringAppService");
        // Removing listeners from the applications first, and the deployment listener second,
        // mirrors the order used in doStart.
        this.unregisterListeners();
        deploymentService.removeDeploymentListener(deploymentListener);
    }

    private void registerListeners() {
        // Covers only the applications deployed at this moment. An exception skips the rest of one
        // application's registrations, but the loop moves on to the next application.
        for (final Application app : deploymentService.getApplications()) {
            try {
                LOGGER.info("Registering Notification Listeners for App {}",
                        app.getArtifactName());
                app.getMuleContext().registerListener(
                        endpointMsgNotificationListener);

                app.getMuleContext().registerListener(
                        exceptionMsgNotificationListener);

                app.getMuleContext().registerListener(
                        connectorMsgNotificationListener);

            } catch (final NotificationException e) {
                // Only the application name is logged here; the exception itself is not included.
                LOGGER.error(
                        "Could not Register Notification Listeners for app {}",
                        app.getArtifactName());
            }
        }
    }

    /**
     * Unregisters all four listener fields from every application currently deployed. No exception
     * is caught here, so a failure in one application's context ends the loop for all the
     * applications after it.
     */
    private void unregisterListeners() {
        for (final Application app : deploymentService.getApplications()) {
            LOGGER.info("Un-registering Notification Listeners for App {}",
                    app.getArtifactName());
            app.getMuleContext().unregisterListener(
                    msgProcessorNotificationListener);
            app.getMuleContext().unregisterListener(
                    endpointMsgNotificationListener);
            app.getMuleContext().unregisterListener(
                    exceptionMsgNotificationListener);
            app.getMuleContext().unregisterListener(
                    connectorMsgNotificationListener);
        }
    }

}
