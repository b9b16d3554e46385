// Stand-in for the Mule runtime agent (host program): only the members the plug-ins call.
package com.garletia.agent.services;

import com.garletia.agent.exception.AgentEnableOperationException;

public interface Switcher {

  void enable(boolean state) throws AgentEnableOperationException;

  boolean isEnabled();
}
