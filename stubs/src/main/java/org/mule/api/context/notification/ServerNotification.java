// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.api.context.notification;

import java.util.EventObject;

/** A notification the runtime fires: its source, action and the resource it concerns. */
public abstract class ServerNotification extends EventObject {

  private final int action;
  private final String resourceIdentifier;

  protected ServerNotification(Object source, int action, String resourceIdentifier) {
    super(source);
    this.action = action;
    this.resourceIdentifier = resourceIdentifier;
  }

  public int getAction() {
    return action;
  }

  public String getActionName() {
    return "action " + action;
  }

  public String getResourceIdentifier() {
    return resourceIdentifier;
  }
}
