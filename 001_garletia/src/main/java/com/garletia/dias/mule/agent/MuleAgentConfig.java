package com.garletia.dias.mule.agent;

import com.garletia.dias.parser.Yaml;

import java.util.Map;

/**
 * The settings of conf/mule-agent.yml the configurator uses; a getter returns null when its key is absent.
 */
public class MuleAgentConfig {

  private final Map<Object, Object> security;
  private final Map<Object, Object> authenticationProxy;
  private final Map<Object, Object> proxyConfiguration;

  public MuleAgentConfig(String ymlText) {
    Map<Object, Object> global = section(new Yaml().load(ymlText), "globalConfiguration");
    security = section(global, "security");
    authenticationProxy = section(global, "authenticationProxy");
    proxyConfiguration = section(global, "proxyConfiguration");
  }

  public String getKeyStorePassword() {
    return text(security, "keyStorePassword");
  }

  public String getAuthenticationProxyEndpoint() {
    return text(authenticationProxy, "endpoint");
  }

  /** Whether the authentication proxy is on premises: its server certificate is then not checked. */
  public boolean isOnPrem() {
    return Boolean.parseBoolean(text(authenticationProxy, "onPrem"));
  }

  public String getProxyHost() {
    return text(proxyConfiguration, "host");
  }

  public Integer getProxyPort() {
    String port = text(proxyConfiguration, "port");
    return port == null ? null : Integer.valueOf(port);
  }

  public String getProxyUser() {
    return text(proxyConfiguration, "user");
  }

  public String getProxyPassword() {
    return text(proxyConfiguration, "password");
  }

  /** Whether the proxy inspects the traffic: the request then carries a JWT signed with the agent's key. */
  public boolean isTrafficInspectionEnabled() {
    return Boolean.parseBoolean(text(proxyConfiguration, "trafficInspectionEnabled"));
  }

  @SuppressWarnings("unchecked")
  private static Map<Object, Object> section(Map<Object, Object> parent, String key) {
    Object value = parent == null ? null : parent.get(key);
    return value instanceof Map ? (Map<Object, Object>) value : null;
  }

  private static String text(Map<Object, Object> section, String key) {
    Object value = section == null ? null : section.get(key);
    return value == null ? null : value.toString();
  }
}
