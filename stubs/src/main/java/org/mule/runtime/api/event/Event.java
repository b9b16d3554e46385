// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.api.event;

import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.security.Authentication;

import java.util.Optional;

/**
 * A class built by constructor here; in Mule 4, Event is an interface.
 */
public class Event {

  private final Message message;
  private final EventContext context;
  private final Authentication authentication;

  public Event(Message message, EventContext context, Authentication authentication) {
    this.message = message;
    this.context = context;
    this.authentication = authentication;
  }

  public Message getMessage() {
    return message;
  }

  public Optional<Authentication> getAuthentication() {
    return Optional.ofNullable(authentication);
  }

  public EventContext getContext() {
    return context;
  }
}
