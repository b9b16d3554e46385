// Stand-in for the Mule runtime agent (host program): only the members the plug-ins call.
package com.garletia.agent.services;

import com.garletia.agent.exception.AgentEnableOperationException;

/** A switch that only holds its state. */
public class OnOffSwitch {

  private volatile boolean enabled;

  private OnOffSwitch(boolean enabled) {
    this.enabled = enabled;
  }

  public static OnOffSwitch newNullSwitch(boolean enabled) {
    return new OnOffSwitch(enabled);
  }

  public void switchTo(boolean state) throws AgentEnableOperationException {
    enabled = state;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
