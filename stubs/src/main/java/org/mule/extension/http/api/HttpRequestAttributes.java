// Stand-in for the Mule 4 HTTP connector (host program): only the members the plug-in calls.
package org.mule.extension.http.api;

import org.mule.runtime.api.util.MultiMap;

/** What the HTTP listener knows of a request it received (the message's attributes). */
public class HttpRequestAttributes {

  private final String requestPath;
  private final String listenerPath;
  private final String scheme;
  private final String remoteAddress;
  private final MultiMap<String, String> headers;

  public HttpRequestAttributes(String requestPath, String listenerPath, String scheme, String remoteAddress,
                               MultiMap<String, String> headers) {
    this.requestPath = requestPath;
    this.listenerPath = listenerPath;
    this.scheme = scheme;
    this.remoteAddress = remoteAddress;
    this.headers = headers;
  }

  public String getRequestPath() {
    return requestPath;
  }

  public String getListenerPath() {
    return listenerPath;
  }

  public String getScheme() {
    return scheme;
  }

  public String getRemoteAddress() {
    return remoteAddress;
  }

  public MultiMap<String, String> getHeaders() {
    return headers;
  }
}
