// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.api.metadata;

public class TypedValue<T> {

  private final T value;

  public TypedValue(T value) {
    this.value = value;
  }

  public T getValue() {
    return value;
  }
}
