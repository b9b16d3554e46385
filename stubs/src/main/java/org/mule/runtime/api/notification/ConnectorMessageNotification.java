// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.api.notification;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.event.Event;

/** A message source (e.g. an HTTP listener) received a message (801) or answered it (805, 806 on error). */
public class ConnectorMessageNotification extends EnrichedServerNotification {

  public ConnectorMessageNotification(Event event, Component component, Exception exception, int action,
                                      String flowName) {
    super(event, component, exception, action, flowName);
  }
}
