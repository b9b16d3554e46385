// Stand-in for the Mule runtime agent (host program): only the members the plug-ins call.
package com.garletia.agent.services;

import com.garletia.agent.handlers.InternalMessageHandler;

import java.util.List;

/** A service the agent switches on and off: doStart/doStop run on each change of state. */
public abstract class ConfigurableAgentService implements MuleAgentService, Switcher {

  private boolean enabled;

  @Override
  public abstract List<InternalMessageHandler> getInternalHandlers();

  protected abstract void doStart();

  protected abstract void doStop();

  @Override
  public synchronized void enable(boolean state) {
    if (state != enabled) {
      enabled = state;
      if (state) {
        doStart();
      } else {
        doStop();
      }
    }
  }

  @Override
  public synchronized boolean isEnabled() {
    return enabled;
  }
}
