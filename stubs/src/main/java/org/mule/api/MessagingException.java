// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.api;

public class MessagingException extends MuleException {

  private final MuleEvent event;

  public MessagingException(String message, MuleEvent event) {
    super(message);
    this.event = event;
  }

  public MuleEvent getEvent() {
    return event;
  }
}
