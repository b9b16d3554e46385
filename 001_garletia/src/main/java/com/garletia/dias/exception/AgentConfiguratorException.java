/*
 * Unchecked exception carrying a message about agent configuration.
 */
package com.garletia.dias.exception;

public class AgentConfiguratorException extends RuntimeException {

  public AgentConfiguratorException(String err) {
    super(err);
  }
}
