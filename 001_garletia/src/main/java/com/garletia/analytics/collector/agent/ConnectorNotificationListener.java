/*
 * Turns connector message notifications into inbound invocation records and feeds them into a
 * per-application metrics pipeline. The constructor builds that pipeline around an inner mapper,
 * and onNotification wraps each raw notification in an Event and submits it. The mapper drops a
 * notification by returning an empty collection. Otherwise it builds one InvocationContext. HTTP
 * listener events get request details read reflectively from the message attributes; other
 * connectors get host and operation from the component.
 */
package com.garletia.analytics.collector.agent;

import com.google.common.base.Supplier;
import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.metrics.InvocationContext;
import com.garletia.analytics.collector.metrics.NodeType;
import com.garletia.analytics.collector.metrics.PipelineRegistry;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.EventPipeline;
import com.garletia.analytics.collector.util.HttpUtils;
import com.garletia.analytics.collector.util.Maps;
import com.garletia.analytics.collector.util.MuleUtils;
import com.garletia.analytics.collector.util.Strings;
import com.garletia.mule.runtime.gw.api.analytics.AnalyticsStatus;
import com.garletia.mule.runtime.gw.api.analytics.GatewayAnalytics;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.ConnectorMessageNotification;
import org.mule.runtime.api.notification.ConnectorMessageNotificationListener;
import org.mule.runtime.api.util.MultiMap;

public class ConnectorNotificationListener extends AbstractListener
    implements ConnectorMessageNotificationListener<ConnectorMessageNotification> {

  private static final Logger LOGGER = LogManager.getLogger(ConnectorNotificationListener.class);
  private final EventPipeline<ConnectorMessageNotification> metricPipeline;
  /**
   * Looked up under the overridden app id, yet its status is queried with originalAppId; when
   * empty, the API gateway flag is never set.
   */
  private final Optional<GatewayAnalytics> gatewayAnalytics;
  /**
   * Read only for the gateway analytics status query inside the mapper.
   */
  private final String originalAppId;

  public ConnectorNotificationListener(
      PipelineRegistry pipelineRegistry,
      String overriddenAppId,
      String originalAppId,
      Registry muleRegistry,
      @Nullable Supplier<List<String>> endpointTemplateSupplier) {
    this.originalAppId = originalAppId;
    gatewayAnalytics =
        MuleUtils.registryLookupByName(overriddenAppId, muleRegistry, "gateway-analytics");
    // The pipeline is registered under the overridden app id with the inner mapper, so every
    // submitted notification passes through process before reaching later stages.
    metricPipeline =
        pipelineRegistry
            .createInboundPipelineInfo(
                overriddenAppId,
                new ConnectorMessageNotificationTransformer(),
                endpointTemplateSupplier)
            .getPipeline();
  }

  @Override
  public void onNotification(ConnectorMessageNotification notification) {
    LOGGER.debug("ConnectorMessageNotification: {}", notification);
    // No filtering happens here; unsupported or incomplete notifications are discarded by the
    // mapper.
    metricPipeline.submit(new Event<>(notification));
  }

  /**
   * Kept as an inner class so the mapper can read the enclosing listener's gatewayAnalytics and
   * originalAppId.
   */
  private class ConnectorMessageNotificationTransformer
      implements EventMapper<ConnectorMessageNotification, InvocationContext> {
    @Override
    public Collection<Event<InvocationContext>> process(Event<ConnectorMessageNotification> event) {
      ConnectorMessageNotification notification = event.getValue();
      InvocationContext.Action action;
      if (notification.getAction() == null) {
        LOGGER.debug("No action from notification");
        return Collections.emptyList();
      }
      // Action ids 801, 805 and 806 map to pre-invoke, post-invoke success and post-invoke error;
      // any other id yields no event.
      switch (notification.getAction().getActionId()) {
        case 801:
          action = InvocationContext.Action.PRE_INVOKE;
          break;
        case 805:
          action = InvocationContext.Action.POST_INVOKE_SUCCESS;
          break;
        case 806:
          action = InvocationContext.Action.POST_INVOKE_ERROR;
          break;
        default:
          LOGGER.debug("Unsupported action: {}", notification.getAction().getActionId());
          return Collections.emptyList();
      }
      Component component = notification.getComponent();
      if (component == null) {
        LOGGER.debug("No component from notification");
        return Collections.emptyList();
      }
      org.mule.runtime.api.event.Event notificationEvent = notification.getEvent();
      if (notificationEvent == null) {
        LOGGER.debug("No event from notification");
        return Collections.emptyList();
      }
      // The context id becomes the invocation id, and the message carries the HTTP attributes, so
      // an event lacking either is dropped.
      if (notificationEvent.getMessage() == null
          || notificationEvent.getContext() == null
          || notificationEvent.getContext().getId() == null) {
        LOGGER.debug("No event message or event context from notification");
        return Collections.emptyList();
      }
      String componentId = getComponentName(component);
      NodeType type = NodeType.getTypeFromProcessor(componentId);
      // Components whose id resolves to NodeType.OTHER are not tracked.
      if (NodeType.OTHER == type) {
        LOGGER.debug("Connector type not supported: {}", componentId);
        return Collections.emptyList();
      }

      InvocationContext context = new InvocationContext();
      context.setConnector(type.getProcessorName());
      context.setAction(action);
      context.setInvocationId(
          Strings.processInvocationId(notification.getEvent().getContext().getId()));
      context.setFlowName(notification.getResourceIdentifier());
      // For HTTP, request details are gathered only before invocation; after invocation only the
      // client id from authentication is recorded. Other connectors take their host from the
      // component id instead.
      if (NodeType.HTTP == type) {
        if (action == InvocationContext.Action.PRE_INVOKE) {
          // If the request attributes cannot be read, the whole event is dropped rather than
          // emitted half-filled.
          if (!populateHttpAttributes(notificationEvent, context)) {
            return Collections.emptyList();
          }
        } else {
          notificationEvent
              .getAuthentication()
              .ifPresent(
                  auth -> {
                    // A null properties map is treated as empty, and a clientId that is not a
                    // String is ignored.
                    Object val = Maps.emptyIfNull(auth.getProperties()).get("clientId");
                    if (val instanceof String) {
                      context.setClientId((String) val);
                    }
                  });
        }
      } else {
        context.setRemoteHost(type.getHostNameFromType(componentId));
        context.setOperation(getComponentOperation(component));
      }

      if (gatewayAnalytics.isPresent()) {
        // The flag is set only when the status for the original app id and this flow is ENABLED;
        // any other status leaves it at its default.
        if (gatewayAnalytics.get().status(originalAppId, context.getFlowName()).status()
            == AnalyticsStatus.Status.ENABLED) {
          context.setApiGatewayInvolved(true);
        }
      }

      LOGGER.debug("Inbound invocation: {}", context);
      return Collections.singleton(new Event<>(notification.getTimestamp(), context));
    }

    /**
     * Returns false when attributes are missing or any step throws; the caller then discards the
     * partly filled context.
     */
    private boolean populateHttpAttributes(
        org.mule.runtime.api.event.Event notificationEvent, InvocationContext context) {
      try {
        TypedValue<?> httpRequestAttributesTV = notificationEvent.getMessage().getAttributes();
        if (httpRequestAttributesTV == null) {
          LOGGER.debug("Missing HttpRequestAttributes");
          return false;
        }
        Object httpRequestAttributes = httpRequestAttributesTV.getValue();
        // If getRequestPath returns null, toString throws, and the catch below turns that into a
        // dropped event.
        String requestPath =
            invokeViaReflection(httpRequestAttributes, "getRequestPath", Object.class).toString();
        context.setEndpoint(requestPath);
        String listenerPath =
            Objects.toString(
                invokeViaReflection(httpRequestAttributes, "getListenerPath", Object.class), null);

        context.setBasePath(HttpUtils.extractBasePath(listenerPath));
        @SuppressWarnings("unchecked")
        MultiMap<String, String> headers =
            invokeViaReflection(httpRequestAttributes, "getHeaders", MultiMap.class);
        if (headers != null) {
          if (headers.containsKey(Configuration.HTTP_APP_WORKER_HEADER)) {
            context.setSourceHash(headers.get(Configuration.HTTP_APP_WORKER_HEADER));
          }
          if (headers.containsKey(HttpUtils.HOST_HEADER)) {
            context.setHostHeader(headers.get(HttpUtils.HOST_HEADER));
          }
        }
        // Forwarded headers win only when both are present. For example, x-forwarded-for without
        // x-forwarded-proto falls back to the scheme and remote address.
        if (headers != null
            && headers.containsKey("x-forwarded-for")
            && headers.containsKey("x-forwarded-proto")) {
          context.setRemoteHost(headers.get("x-forwarded-for"));
          // Lowercased so a header value such as "HTTPS" is stored as "https", matching the scheme
          // branch.
          context.setProtocol(headers.get("x-forwarded-proto").toLowerCase());
        } else {
          Object scheme =
              invokeViaReflection(httpRequestAttributes, "getScheme", Object.class);
          if (scheme != null) {
            context.setProtocol(scheme.toString().toLowerCase());
          }
          Object remoteAddress =
              invokeViaReflection(httpRequestAttributes, "getRemoteAddress", Object.class);
          if (remoteAddress != null) {
            // When the remote address cannot be parsed, the result is null and the remote host
            // stays unset.
            String remoteHost = HttpUtils.parseHttpRemoteAddress(remoteAddress.toString());
            if (remoteHost != null) {
              context.setRemoteHost(remoteHost);
            }
          }
        }
      } catch (Exception e) {
        LOGGER.debug("Exception while extracting inbound data", e);
        return false;
      }

      return true;
    }
  }
}
