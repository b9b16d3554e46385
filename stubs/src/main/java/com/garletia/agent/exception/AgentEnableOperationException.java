// Stand-in for the Mule runtime agent (host program): only the members the plug-ins call.
package com.garletia.agent.exception;

public class AgentEnableOperationException extends Exception {

  public AgentEnableOperationException(String message) {
    super(message);
  }
}
