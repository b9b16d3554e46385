// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.api.notification;

import java.util.EventObject;

/** A notification about a resource (for the plug-in's notifications: the flow name), stamped when made. */
public abstract class AbstractServerNotification extends EventObject implements Notification {

  private final IntegerAction action;
  private final String resourceIdentifier;
  private final long timestamp = System.currentTimeMillis();

  protected AbstractServerNotification(Object source, int action, String resourceIdentifier) {
    super(source);
    this.action = new IntegerAction(action);
    this.resourceIdentifier = resourceIdentifier;
  }

  @Override
  public IntegerAction getAction() {
    return action;
  }

  public String getResourceIdentifier() {
    return resourceIdentifier;
  }

  public long getTimestamp() {
    return timestamp;
  }
}
