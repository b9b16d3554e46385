// Stand-in for the Mule runtime agent (host program): only the members the plug-ins call, and a way for a host program to fill it.
package com.garletia.agent.services.application.properties;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

/** The properties the agent's configuration gives each application. */
@Singleton
public class AgentApplicationPropertiesService {

  private final Map<String, Properties> propertiesByApplication = new ConcurrentHashMap<>();

  public void setPropertiesForApplication(String appName, Properties properties) {
    propertiesByApplication.put(appName, properties);
  }

  public Properties getPropertiesForApplication(String appName) {
    Properties properties = new Properties();
    Properties given = propertiesByApplication.get(appName);
    if (given != null) {
      properties.putAll(given);
    }
    return properties;
  }
}
