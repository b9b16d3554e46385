// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.api;

import java.net.URI;

import org.mule.api.construct.FlowConstruct;
import org.mule.management.stats.FlowConstructStatistics;
import org.mule.management.stats.ProcessingTime;

/** A message on its way through a flow, received from a message source. */
public class MuleEvent {

  private final MuleMessage message;
  private final URI messageSourceURI;
  private final ProcessingTime processingTime;

  public MuleEvent(MuleMessage message, FlowConstruct flowConstruct, URI messageSourceURI) {
    this.message = message;
    this.messageSourceURI = messageSourceURI;
    this.processingTime = new ProcessingTime(new FlowConstructStatistics(flowConstruct.getName()));
  }

  public MuleMessage getMessage() {
    return message;
  }

  public MuleContext getMuleContext() {
    return message.getMuleContext();
  }

  public ProcessingTime getProcessingTime() {
    return processingTime;
  }

  public URI getMessageSourceURI() {
    return messageSourceURI;
  }
}
