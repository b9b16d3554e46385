// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.core.api.context.notification;

import org.mule.runtime.api.notification.AbstractServerNotification;
import org.mule.runtime.core.api.MuleContext;

/** A change in the life of an application's context (e.g. it is stopping). */
public class MuleContextNotification extends AbstractServerNotification {

  public static final int CONTEXT_STOPPING = 105;

  public MuleContextNotification(MuleContext context, int action) {
    super(context, action, "");
  }
}
