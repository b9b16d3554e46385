// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.api.notification;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.event.Event;

/** A notification about an event going through a component of a flow. */
public abstract class EnrichedServerNotification extends AbstractServerNotification {

  private final Event event;
  private final Component component;
  private final Exception exception;

  protected EnrichedServerNotification(Event event, Component component, Exception exception, int action,
                                       String flowName) {
    // the source is the notification's information, never null even when the event is missing
    super(new Object[] {event, component, exception}, action, flowName);
    this.event = event;
    this.component = component;
    this.exception = exception;
  }

  public Event getEvent() {
    return event;
  }

  public Component getComponent() {
    return component;
  }

  public Exception getException() {
    return exception;
  }
}
