// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls, and a way for a host program to fire notifications.
package org.mule.runtime.api.notification;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An application's notification listeners. A notification goes to each registered listener whose listener
 * interface is for the notification's type.
 */
public class NotificationListenerRegistry {

  private static final Map<Class<?>, Class<? extends Notification>> LISTENER_TO_NOTIFICATION = new LinkedHashMap<>();

  static {
    LISTENER_TO_NOTIFICATION.put(ConnectorMessageNotificationListener.class, ConnectorMessageNotification.class);
    LISTENER_TO_NOTIFICATION.put(MessageProcessorNotificationListener.class, MessageProcessorNotification.class);
    LISTENER_TO_NOTIFICATION.put(CustomNotificationListener.class, CustomNotification.class);
    LISTENER_TO_NOTIFICATION.put(ExtensionNotificationListener.class, ExtensionNotification.class);
  }

  private final List<NotificationListener<?>> listeners = new CopyOnWriteArrayList<>();

  public <N extends Notification> void registerListener(NotificationListener<N> listener) {
    listeners.add(listener);
  }

  public <N extends Notification> void unregisterListener(NotificationListener<N> listener) {
    listeners.remove(listener);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public void fireNotification(Notification notification) {
    for (NotificationListener listener : listeners) {
      for (Map.Entry<Class<?>, Class<? extends Notification>> e : LISTENER_TO_NOTIFICATION.entrySet()) {
        if (e.getKey().isInstance(listener) && e.getValue().isInstance(notification)) {
          listener.onNotification(notification);
          break;
        }
      }
    }
  }
}
