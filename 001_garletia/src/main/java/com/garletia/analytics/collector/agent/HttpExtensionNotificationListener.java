/*
 * Turns Mule extension notifications for outbound HTTP requests into InvocationContext events.
 * Each notification is wrapped in an Event and submitted to an outbound pipeline that the
 * constructor creates with the inner mapper. The mapper drops a notification that lacks a
 * component, location or action, comes from a non-HTTP component, or carries any action other than
 * REQUEST_START. For a request start it fills connector, flow, invocation id and URI parts read
 * reflectively from the notification data, then a base path read reflectively from the component's
 * configuration provider. That last step runs only when the ExtensionComponent class was found at
 * construction.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.analytics.collector.log.LogWriter;
import com.garletia.analytics.collector.metrics.InvocationContext;
import com.garletia.analytics.collector.metrics.NodeType;
import com.garletia.analytics.collector.metrics.PipelineRegistry;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.EventPipeline;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.xml.namespace.QName;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.notification.ExtensionNotification;
import org.mule.runtime.api.notification.ExtensionNotificationListener;

public class HttpExtensionNotificationListener extends AbstractListener
            implements ExtensionNotificationListener {
    protected static final Logger LOGGER = LogManager.getLogger(HttpExtensionNotificationListener.class);
    protected static final String REQUEST_START_ACTION = "REQUEST_START";
    /**
     * Annotation key on the configuration provider component whose value, when it is a Map,
     * supplies the "basePath" entry.
     */
    protected static final QName ANNOTATION_PARAMETERS = new QName("config", "componentParameters");
    protected static final String EXTENSION_COMPONENT_CLASS_NAME=
            "org.mule.runtime.module.extension.internal.runtime.ExtensionComponent";
    // resolved through the class loader of the Mule notification API; null when unavailable
    @Nullable
    protected Class<?> extensionComponentClass = null;
    private final EventPipeline<ExtensionNotification> metricPipeline;

    public HttpExtensionNotificationListener(PipelineRegistry pipelineRegistry, LogWriter logWriter, String appId) {
        // The mapper is an inner class, so it reads this instance's extensionComponentClass each
        // time it runs, which includes the value set by the lookup below.
        metricPipeline  = pipelineRegistry.createOutboundPipeline(appId, new ExtensionNotificationTransformer());
        try {
            // The lookup uses the loader of the Mule notification API so the class matches the
            // runtime's own. When it fails, the field stays null; base paths are then skipped and
            // everything else still works.
            extensionComponentClass = ExtensionNotification.class.getClassLoader().loadClass(EXTENSION_COMPONENT_CLASS_NAME);
        } catch (ClassNotFoundException e) {
            LOGGER.debug("Failed to resolve ExtensionComponent class");
        }
    }

    @Override
    public void onNotification(ExtensionNotification notification) {
        LOGGER.debug("ExtensionNotification: {}", notification);
        // Nothing is filtered here; all checks happen in the mapper when the pipeline runs it.
        metricPipeline.submit(new Event<>(notification));
    }

    /**
     * Returns an empty list for a dropped notification and a singleton for a request start.
     */
    private class ExtensionNotificationTransformer implements EventMapper<ExtensionNotification, InvocationContext> {
        @Override
        public Collection<Event<InvocationContext>> process(Event<ExtensionNotification> event) {
            ExtensionNotification notification = event.getValue();
            Component component = notification.getComponent();

            if (component == null) {
                LOGGER.debug("No component from notification");
                return Collections.emptyList();
            }

            ComponentLocation location = component.getLocation();

            if (location == null) {
                LOGGER.debug("No component location from notification");
                return Collections.emptyList();
            }
            String componentId = getComponentName(component);
            // Only components whose name maps to NodeType.HTTP go on; any other type yields no
            // event.
            NodeType type = NodeType.getTypeFromProcessor(componentId);

            if (NodeType.HTTP != type) {
                LOGGER.debug("Non-HTTP component not handled");
                return Collections.emptyList();
            }

            if (notification.getAction() == null) {
                LOGGER.debug("No action from notification");
                return Collections.emptyList();
            }

            // Any action identifier other than REQUEST_START falls through to the empty list at
            // the end.
            if (REQUEST_START_ACTION.equals(notification.getAction().getIdentifier())) {
                InvocationContext.Action action = InvocationContext.Action.PRE_INVOKE;
                InvocationContext context = new InvocationContext();
                context.setConnector(type.getProcessorName());
                context.setAction(action);
                context.setInvocationId(getInvocationId(notification.getEvent(), component));
                context.setFlowName(location.getRootContainerName());

                if (notification.getData() != null && notification.getData().getValue() != null) {
                    // a failure while reading the URI drops the event
                    try {
                        // getUri is called by name through reflection on the notification's data
                        // value.
                        String str = invokeViaReflection(notification.getData().getValue(), "getUri", String.class);

                        if (str != null) {
                            URI uri = new URI(str);
                            context.setEndpoint(uri.getPath());
                            context.setRemoteHost(uri.getHost());
                            int port = uri.getPort();
                            context.setRemotePort(port >= 0 ? Integer.toString(port) : null);
                            context.setProtocol(uri.getScheme());
                        }
                    } catch (Exception e) {
                        LOGGER.debug("Exception while resolving URI", e);
                        return Collections.emptyList();
                    }
                }

                // Runs even when the data or URI is missing, so a context can carry a base path
                // without an endpoint.
                resolveBasePath(context, notification);
                LOGGER.debug("Outbound invocation: {}", context);
                return Collections.singleton(new Event<>(context));
            } else {
                LOGGER.debug("Post invoke action not handled");
            }

            return Collections.emptyList();
        }
        private void resolveBasePath(InvocationContext  context, ExtensionNotification notification) {
            if (extensionComponentClass!= null) {
                Component component  = notification.getComponent();
                // Applies only to components that are instances of the resolved ExtensionComponent
                // class.
                if (extensionComponentClass.isAssignableFrom(component.getClass())) {
                    final String FIELD_NAME ="configurationProvider";
                    try {
                        // forceAccess=true reads the non-public field. The code expects an
                        // AtomicReference holding a Component; any other shape leaves basePath
                        // unset.
                        Object ref = FieldUtils.readField(notification.getComponent(), FIELD_NAME, true);
                        if (ref instanceof AtomicReference) {
                            Object val = ((AtomicReference)ref).get();
                            if (val instanceof Component) {
                                Component c = (Component) val;
                                Object params = c.getAnnotation(HttpExtensionNotificationListener.ANNOTATION_PARAMETERS);
                                if (params instanceof Map) {
                                    // A Map without a "basePath" entry, or with a null one, sets
                                    // an empty string rather than leaving the field unset.
                                    String basePath = Objects.toString(((Map<?,?>) params).get("basePath"), "");
                                    context.setBasePath(basePath);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // The exception is only logged, so the context is still emitted without a
                        // base path.
                        LOGGER.debug("Failed to resolve basePath in {}", notification);
                    }
                }
            }
        }
    }
}
