// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.api.notification;

public interface NotificationListener<T extends Notification> {

  void onNotification(T notification);
}
