// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.api.notification;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.metadata.TypedValue;

/** A notification an extension (e.g. the HTTP requester) fires, with an action such as "REQUEST_START" and data. */
public class ExtensionNotification implements Notification {

  private final Event event;
  private final Component component;
  private final Action action;
  private final TypedValue<?> data;

  public ExtensionNotification(Event event, Component component, Action action, TypedValue<?> data) {
    this.event = event;
    this.component = component;
    this.action = action;
    this.data = data;
  }

  public Event getEvent() {
    return event;
  }

  public Component getComponent() {
    return component;
  }

  @Override
  public Action getAction() {
    return action;
  }

  public TypedValue<?> getData() {
    return data;
  }
}
