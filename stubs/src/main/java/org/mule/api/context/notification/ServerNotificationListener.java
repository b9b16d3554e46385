// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.api.context.notification;

public interface ServerNotificationListener<T extends ServerNotification> {

  void onNotification(T notification);
}
