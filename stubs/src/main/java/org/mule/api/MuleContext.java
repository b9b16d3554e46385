// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.mule.api.config.MuleConfiguration;
import org.mule.api.context.notification.ConnectorMessageNotificationListener;
import org.mule.api.context.notification.EndpointMessageNotificationListener;
import org.mule.api.context.notification.ExceptionNotificationListener;
import org.mule.api.context.notification.MessageProcessorNotificationListener;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.context.notification.ServerNotificationListener;
import org.mule.context.notification.ConnectorMessageNotification;
import org.mule.context.notification.EndpointMessageNotification;
import org.mule.context.notification.ExceptionNotification;
import org.mule.context.notification.MessageProcessorNotification;
import org.mule.context.notification.NotificationException;

/**
 * An application's context: keeps the registered notification listeners (each once) and delivers a
 * notification to the listeners of its type, as the runtime's notification manager does.
 */
public class MuleContext {

  private static final Map<Class<?>, Class<?>> LISTENER_TO_NOTIFICATION = new LinkedHashMap<>();

  static {
    LISTENER_TO_NOTIFICATION.put(ConnectorMessageNotificationListener.class, ConnectorMessageNotification.class);
    LISTENER_TO_NOTIFICATION.put(EndpointMessageNotificationListener.class, EndpointMessageNotification.class);
    LISTENER_TO_NOTIFICATION.put(ExceptionNotificationListener.class, ExceptionNotification.class);
    LISTENER_TO_NOTIFICATION.put(MessageProcessorNotificationListener.class, MessageProcessorNotification.class);
  }

  private final MuleConfiguration configuration;
  private final Set<ServerNotificationListener> listeners = new CopyOnWriteArraySet<>();

  public MuleContext(String id) {
    this.configuration = new MuleConfiguration(id);
  }

  public MuleConfiguration getConfiguration() {
    return configuration;
  }

  public void registerListener(ServerNotificationListener listener) throws NotificationException {
    listeners.add(listener);
  }

  public void unregisterListener(ServerNotificationListener listener) {
    listeners.remove(listener);
  }

  /**
   * Calls each listener on the caller's thread before returning, at most once per call. Mule 3's
   * notification manager instead queues notifications that are not SynchronousServerEvent for
   * delivery on another thread.
   */
  @SuppressWarnings("unchecked")
  public void fireNotification(ServerNotification notification) {
    for (ServerNotificationListener listener : listeners) {
      for (Map.Entry<Class<?>, Class<?>> type : LISTENER_TO_NOTIFICATION.entrySet()) {
        if (type.getKey().isInstance(listener) && type.getValue().isInstance(notification)) {
          listener.onNotification(notification);
          break;
        }
      }
    }
  }
}
