// Stand-in for the Mule 4 HTTP connector (host program): only the members the plug-in calls.
package org.mule.extension.http.api.notification;

/** The data of the HTTP requester's REQUEST_START notification: the URI it is about to call. */
public class HttpRequestNotificationData {

  private final String uri;

  public HttpRequestNotificationData(String uri) {
    this.uri = uri;
  }

  public String getUri() {
    return uri;
  }
}
