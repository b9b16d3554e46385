// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.component;

import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;

/** Raised by a flow component while it processes an event. */
public class ComponentException extends MessagingException {

  public ComponentException(String message, MuleEvent event) {
    super(message, event);
  }
}
