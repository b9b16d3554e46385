/*
 * Keeps one shared MuleAgentVersion in the enum's single constant, where it stays null until
 * setVersion is called.
 */
package com.garletia.dias.mule.agent.version;

public enum MuleAgentVersionSingleton {
  INSTANCE;

  MuleAgentVersion version;

  public MuleAgentVersion getVersion() {
    return version;
  }

  public void setVersion(MuleAgentVersion v) {
    this.version = v;
  }
}
