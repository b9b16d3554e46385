// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.context.notification;

import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;

public class ConnectorMessageNotification extends BaseConnectorMessageNotification {

  public ConnectorMessageNotification(MuleMessage message, String endpoint, FlowConstruct flowConstruct, int action) {
    super(message, endpoint, flowConstruct, action);
  }
}
