package com.garletia.dias.agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garletia.dias.common.metric.InvocationMetrics;
import com.garletia.dias.util.Tuple;

import org.junit.jupiter.api.Test;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.context.notification.ConnectorMessageNotification;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.application.Application;

class MonitoringAppServiceTest {

    @Test
    void listenersFollowDeployedAndNewAppsAndStopStart() {
        final MuleContext deployed = new MuleContext("deployed-app");
        final DeploymentService deploymentService = new DeploymentService();
        deploymentService.deploy(new Application("deployed-app", deployed));
        final MonitoringAppService service = new MonitoringAppService();
        // Must be set before enable(true), which is where the listeners are registered.
        service.setDeploymentService(deploymentService);

        service.enable(true);
        final MuleContext added = new MuleContext("added-app");
        deploymentService.deploy(new Application("added-app", added));
        respond(deployed);
        respond(added);
        assertEquals(1, requests("deployed-app"));
        assertEquals(1, requests("added-app"));

        // Disabled: both apps still show 1, so the listeners were removed from the deployed and
        // the added app.
        service.enable(false);
        respond(deployed);
        respond(added);
        assertEquals(1, requests("deployed-app"));
        assertEquals(1, requests("added-app"));

        // after a stop/start both apps are metered again
        service.enable(true);
        respond(deployed);
        respond(added);
        // Switched off before the checks, so a failing assertion does not leave the service
        // running.
        service.enable(false);
        assertEquals(2, requests("deployed-app"));
        assertEquals(2, requests("added-app"));
    }

    /**
     * A fresh flow each time; fireNotification reaches only the listeners registered on this
     * context at that moment.
     */
    private static void respond(final MuleContext context) {
        final FlowConstruct flow = new FlowConstruct("orders-flow", context);
        final MuleMessage message = new MuleMessage(context);
        context.fireNotification(new ConnectorMessageNotification(message, "http://localhost:8081/orders", flow, 801));
        context.fireNotification(new ConnectorMessageNotification(message, "http://localhost:8081/orders", flow, 805));
    }

    /**
     * Sums over every instance tagged with the app id, whatever its endpoint or response type.
     */
    private static long requests(final String appId) {
        long requests = 0;
        for (final InvocationMetrics metrics : InvocationMetrics.getInstances()) {
            if (metrics.getTags().contains(Tuple.tuple("app_id", appId))) {
                requests += metrics.getHealthCounts().getTotalRequests();
            }
        }
        return requests;
    }
}
