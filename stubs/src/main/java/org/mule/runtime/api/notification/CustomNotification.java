// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.api.notification;

/** A notification an application fires itself; its source is the payload it carries. */
public class CustomNotification extends AbstractServerNotification {

  public CustomNotification(Object source, int action, String resourceIdentifier) {
    super(source, action, resourceIdentifier);
  }
}
