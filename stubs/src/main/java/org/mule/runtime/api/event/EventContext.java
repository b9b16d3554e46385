// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.api.event;

public class EventContext {

  private final String id;

  public EventContext(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
