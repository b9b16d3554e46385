package com.garletia.example;

import com.garletia.dias.agent.service.MetricCollectorService;
import com.garletia.dias.agent.service.MonitoringAppService;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;

import javax.inject.Inject;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.component.ComponentException;
import org.mule.context.notification.ConnectorMessageNotification;
import org.mule.context.notification.ExceptionNotification;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.application.Application;

/**
 * Does the host's part for the Mule 3 monitoring plug-in (002_dias): the runtime agent creates both services,
 * injects them and switches them on; the runtime deploys one application whose HTTP flow receives and answers a
 * few messages and fails one; the collector logs its metric lines; then both services are switched off.
 */
public class MonitoringExample {

    private static final String ENDPOINT = "http://localhost:8081/orders";
    private static final long[] RESPONSE_TIMES_MS = {100, 200, 300};

    public static void main(String[] args) throws Exception {
        MuleContext context = new MuleContext("orders-app");
        DeploymentService deploymentService = new DeploymentService();
        deploymentService.deploy(new Application("orders-app", context));

        MonitoringAppService monitoring = new MonitoringAppService();
        MetricCollectorService collector = new MetricCollectorService();
        inject(monitoring);
        inject(collector);
        set(collector, "interval", 1000L);
        monitoring.setDeploymentService(deploymentService);
        monitoring.enable(true);
        collector.enable(true);
        long collectorStarted = System.currentTimeMillis();

        FlowConstruct flow = new FlowConstruct("orders-flow", context);
        for (long responseTime : RESPONSE_TIMES_MS) {
            MuleMessage message = new MuleMessage(context);
            context.fireNotification(new ConnectorMessageNotification(message, ENDPOINT, flow, 801));
            Thread.sleep(responseTime);
            context.fireNotification(new ConnectorMessageNotification(message, ENDPOINT, flow, 805));
        }
        MuleMessage failing = new MuleMessage(context);
        context.fireNotification(new ConnectorMessageNotification(failing, ENDPOINT, flow, 801));
        Thread.sleep(50);
        MuleEvent event = new MuleEvent(failing, flow, URI.create(ENDPOINT));
        context.fireNotification(new ExceptionNotification(new ComponentException("order rejected", event)));
        System.out.println("Sent: 3 responses after 100, 200 and 300 ms (expect avg_request_count=3, avg_response_time"
                + " about 200) and 1 component exception after 50 ms (expect avg_request_count=1, about 50)");

        // the collector runs first after its fixed initial delay of 10 s, then every interval: stop after one run
        Thread.sleep(collectorStarted + 10500 - System.currentTimeMillis());
        collector.enable(false);
        monitoring.enable(false);
    }

    /** Gives each @Inject field (the service's internal handler list) an empty list, as the agent would. */
    private static void inject(Object service) throws IllegalAccessException {
        for (Field field : service.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(Inject.class)) {
                field.setAccessible(true);
                field.set(service, new ArrayList<>());
            }
        }
    }

    private static void set(Object service, String name, Object value) throws ReflectiveOperationException {
        Field field = service.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(service, value);
    }
}
