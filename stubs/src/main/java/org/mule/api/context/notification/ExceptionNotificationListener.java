// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.api.context.notification;

import org.mule.context.notification.ExceptionNotification;

public interface ExceptionNotificationListener<T extends ExceptionNotification> extends ServerNotificationListener<T> {
}
