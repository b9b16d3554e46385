package com.garletia.dias.agent.listeners.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.dias.LogCapture;
import com.garletia.dias.common.metric.InvocationMetrics;
import com.garletia.dias.util.Tuple;

import java.net.URI;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.endpoint.EndpointURI;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.transport.PropertyScope;
import org.mule.component.ComponentException;
import org.mule.context.notification.ConnectorMessageNotification;
import org.mule.context.notification.EndpointMessageNotification;
import org.mule.context.notification.ExceptionNotification;

/**
 * InvocationMetrics instances are static and shared by all tests in the JVM, so each test uses its
 * own app id and looks metrics up by tags.
 */
class InvocationMeteringTest {

    private static final String ENDPOINT = "http://localhost:8081/orders";

    private final ConnectorMsgNotificationListener connector = new ConnectorMsgNotificationListener();

    @Test
    void responsesCountOkWithMeanTimeAndComponentExceptionsCountFailed() {
        final MuleContext context = new MuleContext("metered-app");
        final FlowConstruct flow = new FlowConstruct("metered-flow", context);
        // Two round trips of about 100 and 300 ms; their mean is 200 plus the time the test itself
        // takes.
        for (final long took : new long[] {100, 300}) {
            final MuleMessage message = new MuleMessage(context);
            // 801 marks receipt of a message and 805 its response, as the notes in the last test
            // show.
            connector.onNotification(new ConnectorMessageNotification(message, ENDPOINT, flow, 801));
            // Backdates the start by took ms, so the 805 notification that follows measures at
            // least that long.
            message.setProperty("mc_start_time", System.currentTimeMillis() - took, PropertyScope.INVOCATION);
            connector.onNotification(new ConnectorMessageNotification(message, ENDPOINT, flow, 805));
        }
        // Received but never answered: only the component exception below must count, as failed.
        final MuleMessage failing = new MuleMessage(context);
        connector.onNotification(new ConnectorMessageNotification(failing, ENDPOINT, flow, 801));
        // The exception carries an event of this flow, so the failure is booked for metered-app.
        final MuleEvent event = new MuleEvent(failing, flow, URI.create(ENDPOINT));
        new ExceptionMsgNotificationListener().onNotification(
                new ExceptionNotification(new ComponentException("rejected", event)));

        final InvocationMetrics ok = metric("metered-app", "ok");
        assertEquals(2, ok.getHealthCounts().getTotalRequests());
        // At least 200 because each elapsed time is at least took; below 300 leaves room for a
        // slow run.
        assertTrue(ok.getExecutionTimeMean() >= 200 && ok.getExecutionTimeMean() < 300, "" + ok.getExecutionTimeMean());
        assertEquals(1, metric("metered-app", "failed").getHealthCounts().getTotalRequests());
    }

    @Test
    void endpointResponsesCountOkPerFlow() {
        final MuleContext context = new MuleContext("endpoint-app");
        final FlowConstruct flow = new FlowConstruct("endpoint-flow", context);
        final ImmutableEndpoint endpoint = new ImmutableEndpoint(new EndpointURI(ENDPOINT));
        final EndpointMsgNotificationListener listener = new EndpointMsgNotificationListener();
        final MuleMessage message = new MuleMessage(context);
        // The endpoint listener counts the same 801/805 pair, tagged with the flow's name.
        listener.onNotification(new EndpointMessageNotification(message, endpoint, flow, 801));
        listener.onNotification(new EndpointMessageNotification(message, endpoint, flow, 805));

        final InvocationMetrics ok = metric("endpoint-app", "ok");
        assertEquals(1, ok.getHealthCounts().getTotalRequests());
        assertTrue(ok.getTags().contains(Tuple.tuple("flow_id", "endpoint-flow")));
    }

    @Test
    void notificationsNotMeteredCountNothing() {
        final MuleContext context = new MuleContext("err-app");
        final FlowConstruct flow = new FlowConstruct("err-flow", context);
        // Captures INFO and up from this listener's logger; 802 must log nothing there.
        try (LogCapture log = LogCapture.of(MsgProcessorNotificationListener.class)) {
            connector.onNotification(new ConnectorMessageNotification(new MuleMessage(context), ENDPOINT, flow, 802));
            assertEquals(Collections.emptyList(), log.messages()); // a routine action: no error logged
        }
        // a response to a message never received; an exception not raised by a component
        connector.onNotification(new ConnectorMessageNotification(new MuleMessage(context), ENDPOINT, flow, 805));
        // Not a ComponentException, so it is not counted as failed.
        new ExceptionMsgNotificationListener().onNotification(new ExceptionNotification(new IllegalStateException()));

        // Null means no metric with these tags was created at all, not a count of zero.
        assertNull(metric("err-app", "ok"));
        assertNull(metric("err-app", "failed"));
    }

    /**
     * First instance tagged with both the app id and the response type, or null.
     */
    private static InvocationMetrics metric(final String appId, final String responseType) {
        for (final InvocationMetrics metrics : InvocationMetrics.getInstances()) {
            if (metrics.getTags().contains(Tuple.tuple("app_id", appId))
                    && metrics.getTags().contains(Tuple.tuple("response_type", responseType))) {
                return metrics;
            }
        }
        return null;
    }
}
