// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.api.context.notification;

import org.mule.context.notification.EndpointMessageNotification;

public interface EndpointMessageNotificationListener<T extends EndpointMessageNotification> extends ServerNotificationListener<T> {
}
