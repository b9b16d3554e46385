// Stand-in for the Mule runtime agent (host program): only the members the plug-ins call.
package com.garletia.agent.services;

import com.garletia.agent.handlers.InternalMessageHandler;

import java.util.List;

public interface MuleAgentService {

  List<InternalMessageHandler> getInternalHandlers();
}
