// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.api.endpoint;

import java.net.URI;

public class EndpointURI {

  private final URI uri;

  public EndpointURI(String uri) {
    this.uri = URI.create(uri);
  }

  public String getPath() {
    return uri.getPath();
  }

  @Override
  public String toString() {
    return uri.toString();
  }
}
