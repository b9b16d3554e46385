package com.garletia.dias.agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.dias.LogCapture;
import com.garletia.dias.agent.listeners.impl.ConnectorMsgNotificationListener;
import com.garletia.dias.common.metric.InvocationMetrics;

import org.junit.jupiter.api.Test;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.context.notification.ConnectorMessageNotification;

class MetricCollectorTaskTest {

    @Test
    void logsOneLinePerMetric() {
        final MuleContext context = new MuleContext("collected-app");
        final FlowConstruct flow = new FlowConstruct("collected-flow", context);
        final ConnectorMsgNotificationListener listener = new ConnectorMsgNotificationListener();
        // Two request/response pairs, which give avg_request_count=2 in the logged line.
        for (int i = 0; i < 2; i++) {
            final MuleMessage message = new MuleMessage(context);
            listener.onNotification(new ConnectorMessageNotification(message, "http://localhost:8081/items", flow, 801));
            listener.onNotification(new ConnectorMessageNotification(message, "http://localhost:8081/items", flow, 805));
        }

        // Opened after the listener calls, so only what run() logs is captured.
        try (LogCapture log = LogCapture.of(MetricCollectorTask.class)) {
            new MetricCollectorTask().run();

            // One line per InvocationMetrics instance, including those that other tests in this
            // JVM left behind.
            assertEquals(InvocationMetrics.getInstances().size(), log.messages().size());
            // org_id shows the app id here; endpoint is the URL path and endpoint_type its scheme.
            // The time is matched as digits only because it varies.
            final String line = "INFO app_inbound_metric,org_id=collected-app,app_id=collected-app,endpoint=/items,endpoint_type=http,"
                    + "response_type=ok avg_request_count=2,avg_response_time=";
            assertTrue(log.messages().stream().anyMatch(m -> m.matches(line + "\\d+")), log.messages().toString());
        }
    }
}
