// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.api.transport.PropertyScope;

/** A message with a unique id and its properties, kept per scope. */
public class MuleMessage {

  private final String uniqueId = UUID.randomUUID().toString();
  private final MuleContext muleContext;
  private final Map<String, Object> properties = new ConcurrentHashMap<>();

  public MuleMessage(MuleContext muleContext) {
    this.muleContext = muleContext;
  }

  public String getUniqueId() {
    return uniqueId;
  }

  public MuleContext getMuleContext() {
    return muleContext;
  }

  public void setProperty(String key, Object value, PropertyScope scope) {
    properties.put(scope + ":" + key, value);
  }

  @SuppressWarnings("unchecked")
  public <T> T getProperty(String name, PropertyScope scope) {
    return (T) properties.get(scope + ":" + name);
  }
}
