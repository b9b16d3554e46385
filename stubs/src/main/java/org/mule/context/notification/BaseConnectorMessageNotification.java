// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.context.notification;

import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.context.notification.ServerNotification;

/**
 * A message passing a connector: 801 received, 804 dispatch begin, 805 response, 853 dispatch end.
 * The resource identifier is the name of the flow.
 */
public abstract class BaseConnectorMessageNotification extends ServerNotification {

  private final String endpoint;
  private final FlowConstruct flowConstruct;

  protected BaseConnectorMessageNotification(MuleMessage message, String endpoint, FlowConstruct flowConstruct,
                                             int action) {
    super(message, action, flowConstruct.getName());
    this.endpoint = endpoint;
    this.flowConstruct = flowConstruct;
  }

  @Override
  public MuleMessage getSource() {
    return (MuleMessage) super.getSource();
  }

  public String getEndpoint() {
    return endpoint;
  }

  public FlowConstruct getFlowConstruct() {
    return flowConstruct;
  }
}
