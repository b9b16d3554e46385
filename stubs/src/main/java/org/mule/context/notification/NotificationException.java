// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.context.notification;

import org.mule.api.MuleException;

public class NotificationException extends MuleException {

  public NotificationException(String message) {
    super(message);
  }
}
