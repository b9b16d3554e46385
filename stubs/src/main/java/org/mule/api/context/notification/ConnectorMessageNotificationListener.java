// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.api.context.notification;

import org.mule.context.notification.ConnectorMessageNotification;

public interface ConnectorMessageNotificationListener<T extends ConnectorMessageNotification> extends ServerNotificationListener<T> {
}
