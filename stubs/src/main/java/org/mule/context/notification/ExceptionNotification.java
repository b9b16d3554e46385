// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.context.notification;

import org.mule.api.context.notification.ServerNotification;

/** An exception raised in an application; the exception is the source. */
public class ExceptionNotification extends ServerNotification {

  private static final int EXCEPTION_ACTION = 301;

  public ExceptionNotification(Throwable exception) {
    super(exception, EXCEPTION_ACTION, null);
  }
}
