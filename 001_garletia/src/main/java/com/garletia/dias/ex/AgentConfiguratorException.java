package com.garletia.dias.ex;

public class AgentConfiguratorException extends RuntimeException {

  public AgentConfiguratorException(String err) {
    super(err);
  }
}
