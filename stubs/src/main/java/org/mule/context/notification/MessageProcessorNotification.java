// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.context.notification;

import org.mule.api.MuleEvent;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.processor.MessageProcessor;

public class MessageProcessorNotification extends ServerNotification {

  private final MessageProcessor processor;

  public MessageProcessorNotification(MuleEvent event, MessageProcessor processor, int action) {
    super(event, action, null);
    this.processor = processor;
  }

  @Override
  public MuleEvent getSource() {
    return (MuleEvent) super.getSource();
  }

  public MessageProcessor getProcessor() {
    return processor;
  }
}
