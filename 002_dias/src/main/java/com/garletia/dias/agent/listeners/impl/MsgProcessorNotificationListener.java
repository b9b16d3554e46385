/*
 * Receives message processor notifications and logs the simple class name of the processor behind
 * each event through java.util.logging, one info line per notification.
 */
package com.garletia.dias.agent.listeners.impl;

import com.garletia.dias.common.metric.MetricNotification;

import java.util.logging.Logger;

import org.mule.api.context.notification.MessageProcessorNotificationListener;
import org.mule.context.notification.MessageProcessorNotification;

/**
 * {@link MessageProcessorNotificationListener} implementation to support
 * message processors monitoring.
 */
public class MsgProcessorNotificationListener extends MetricNotification
        implements MessageProcessorNotificationListener<MessageProcessorNotification> {

    private static final Logger LOGGER = Logger.getLogger(MsgProcessorNotificationListener.class.getName());
    private static final String STARTTIME = "mc_starttime";

    @Override
    public void onNotification(final MessageProcessorNotification notification) {
        // getSimpleName returns the processor's implementation class, not any name configured for
        // it in the application, so two different processors of the same type log identically.
        final String processor = notification.getProcessor().getClass().getSimpleName();
        notification.getSource().getMuleContext().getConfiguration().getId();
        notification.getResourceIdentifier();
        LOGGER.info("MsgProcessor --->" + processor);
    }
}
