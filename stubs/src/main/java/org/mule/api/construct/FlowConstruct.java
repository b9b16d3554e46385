// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.api.construct;

import org.mule.api.MuleContext;

/** A flow of an application. */
public class FlowConstruct {

  private final String name;
  private final MuleContext muleContext;

  public FlowConstruct(String name, MuleContext muleContext) {
    this.name = name;
    this.muleContext = muleContext;
  }

  public String getName() {
    return name;
  }

  public MuleContext getMuleContext() {
    return muleContext;
  }
}
