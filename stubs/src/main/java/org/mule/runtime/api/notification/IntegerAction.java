// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.api.notification;

/** An action identified by a number (e.g. 801 for a message received by a connector). */
public final class IntegerAction implements Notification.Action {

  private final int actionId;

  public IntegerAction(int actionId) {
    this.actionId = actionId;
  }

  public int getActionId() {
    return actionId;
  }

  @Override
  public String getIdentifier() {
    return String.valueOf(actionId);
  }
}
