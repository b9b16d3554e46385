// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.api.endpoint;

public class ImmutableEndpoint {

  private final EndpointURI endpointURI;

  public ImmutableEndpoint(EndpointURI endpointURI) {
    this.endpointURI = endpointURI;
  }

  public EndpointURI getEndpointURI() {
    return endpointURI;
  }
}
