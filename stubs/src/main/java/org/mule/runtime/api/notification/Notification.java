// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.api.notification;

public interface Notification {

  Action getAction();

  /** What happened; identified by a string. */
  interface Action {

    String getIdentifier();
  }
}
