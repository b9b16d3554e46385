// Stand-in for the Mule runtime agent (host program): only the members the plug-ins call.
package com.garletia.agent.configuration;

public enum Type {
  STATIC, DYNAMIC
}
