/*
 * Listens for message processor notifications and feeds each one into an outbound pipeline created
 * for the app. The pipeline's mapper turns a notification into zero or one InvocationContext
 * events describing an outbound invocation. Component name, invocation id and operation come from
 * helpers in AbstractListener. The event keeps the notification's timestamp.
 */
package com.garletia.analytics.collector.agent;

import com.google.common.base.Preconditions;
import com.garletia.analytics.collector.log.LogWriter;
import com.garletia.analytics.collector.metrics.InvocationContext;
import com.garletia.analytics.collector.metrics.Metrics;
import com.garletia.analytics.collector.metrics.NodeType;
import com.garletia.analytics.collector.metrics.PipelineRegistry;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.EventPipeline;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.notification.MessageProcessorNotification;
import org.mule.runtime.api.notification.MessageProcessorNotificationListener;

public class ProcessorNotificationListener extends AbstractListener
    implements MessageProcessorNotificationListener<MessageProcessorNotification> {

  private static final Logger LOGGER =
      LogManager.getLogger(ProcessorNotificationListener.class);
  private static final String PROCESSOR_REGEX = "^org\\.mule\\.runtime\\.(module|modules)\\.*";

  private final Pattern processorPattern = Pattern.compile(PROCESSOR_REGEX);
  private final EventPipeline<MessageProcessorNotification> metricPipeline;

  public ProcessorNotificationListener(
      PipelineRegistry pipelineRegistry, LogWriter logWriter, String appId) {
    // The pipeline is built once per listener from the app id and this mapper, so every
    // notification goes through the same transformation.
    metricPipeline =
        pipelineRegistry.createOutboundPipeline(
            appId, new MessageProcessorNotificationTransformer());
  }

  @Override
  public void onNotification(MessageProcessorNotification notification) {
    LOGGER.debug("MessageProcessorNotification: {}", notification);
    // Notifications are submitted unfiltered; all filtering happens in the mapper.
    metricPipeline.submit(new Event<MessageProcessorNotification>(notification));
  }

  private class MessageProcessorNotificationTransformer
      implements EventMapper<MessageProcessorNotification, InvocationContext> {
    @Override
    public Collection<Event<InvocationContext>> process(
        Event<MessageProcessorNotification> event) {
      MessageProcessorNotification notification = event.getValue();

      // A notification without an action throws here instead of being mapped.
      Preconditions.checkNotNull(
          notification.getAction(), "Notification action is not available");

      Component component = notification.getComponent();
      String componentId = getComponentName(component);
      // A component with no name is dropped before its action is even examined.
      if (componentId == null) {
        LOGGER.debug("No component name from notification");
        return Collections.<Event<InvocationContext>>emptyList();
      }

      InvocationContext.Action action;
      // HTTP components are skipped only on pre-invoke; a post-invoke from one continues through
      // the remaining checks.
      if (notification.getAction().getActionId() == MessageProcessorNotification.MESSAGE_PROCESSOR_PRE_INVOKE) {
        if (NodeType.HTTP.getProcessorName().equals(componentId)) {
          LOGGER.debug("HTTP component not handled");
          return Collections.<Event<InvocationContext>>emptyList();
        }
        action = InvocationContext.Action.PRE_INVOKE;
      } else if (notification.getAction().getActionId()
          == MessageProcessorNotification.MESSAGE_PROCESSOR_POST_INVOKE) {
        // A post-invoke carrying an exception becomes POST_INVOKE_ERROR, otherwise
        // POST_INVOKE_SUCCESS.
        action =
            notification.getException() == null
                ? InvocationContext.Action.POST_INVOKE_SUCCESS
                : InvocationContext.Action.POST_INVOKE_ERROR;
      } else {
        LOGGER.debug("Unsupported action: {}", notification.getAction().getActionId());
        return Collections.<Event<InvocationContext>>emptyList();
      }

      // The component's implementation class name must match the runtime module pattern, or the
      // notification yields nothing.
      if (!processorPattern.matcher(component.getClass().getName()).find()) {
        LOGGER.debug("Component not handled: {}", component.getClass().getName());
        return Collections.<Event<InvocationContext>>emptyList();
      }

      InvocationContext context = new InvocationContext();
      context.setAction(action);
      context.setInvocationId(getInvocationId(notification.getEvent(), component));
      context.setFlowName(notification.getResourceIdentifier());

      NodeType type = NodeType.getTypeFromProcessor(componentId);
      // Only non-HTTP types get a remote host and operation; a host that Metrics.shouldExclude
      // rejects drops the event entirely.
      if (NodeType.HTTP != type) {
        String hostFromType = type.getHostNameFromType(componentId);
        if (Metrics.shouldExclude(hostFromType)) {
          LOGGER.debug("Outbound excluded: {}", hostFromType);
          return Collections.emptyList();
        }
        context.setRemoteHost(hostFromType);
        context.setOperation(getComponentOperation(component));
      }
      // The connector is set for every type, including HTTP.
      context.setConnector(type.getProcessorName());

      LOGGER.debug("Outbound invocation: {}", context);
      return Collections.singleton(
          new Event<InvocationContext>(notification.getTimestamp(), context));
    }
  }
}
