// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.api.message;

import org.mule.runtime.api.metadata.TypedValue;

public class Message {

  private final TypedValue<?> attributes;

  public Message(TypedValue<?> attributes) {
    this.attributes = attributes;
  }

  @SuppressWarnings("unchecked")
  public <T> TypedValue<T> getAttributes() {
    return (TypedValue<T>) attributes;
  }
}
