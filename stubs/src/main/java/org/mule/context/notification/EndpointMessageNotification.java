// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.context.notification;

import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.endpoint.ImmutableEndpoint;

public class EndpointMessageNotification extends BaseConnectorMessageNotification {

  private final ImmutableEndpoint immutableEndpoint;

  public EndpointMessageNotification(MuleMessage message, ImmutableEndpoint endpoint, FlowConstruct flowConstruct,
                                     int action) {
    super(message, endpoint.getEndpointURI().toString(), flowConstruct, action);
    this.immutableEndpoint = endpoint;
  }

  public ImmutableEndpoint getImmutableEndpoint() {
    return immutableEndpoint;
  }
}
