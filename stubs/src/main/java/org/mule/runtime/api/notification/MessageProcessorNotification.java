// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.api.notification;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.event.Event;

/** A processor of a flow is about to run or has run (with the exception it ended with, if any). */
public class MessageProcessorNotification extends EnrichedServerNotification {

  public static final int MESSAGE_PROCESSOR_PRE_INVOKE = 1601;
  public static final int MESSAGE_PROCESSOR_POST_INVOKE = 1602;

  public MessageProcessorNotification(Event event, Component component, Exception exception, int action,
                                      String flowName) {
    super(event, component, exception, action, flowName);
  }
}
