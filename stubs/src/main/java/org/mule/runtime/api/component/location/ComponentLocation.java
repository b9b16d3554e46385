// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.api.component.location;

import org.mule.runtime.api.component.TypedComponentIdentifier;

/** Where a component sits: its location path (e.g. "main-flow/processors/0") and its flow. */
public class ComponentLocation {

  private final String location;
  private final TypedComponentIdentifier componentIdentifier;
  private final String rootContainerName;

  public ComponentLocation(String location, TypedComponentIdentifier componentIdentifier, String rootContainerName) {
    this.location = location;
    this.componentIdentifier = componentIdentifier;
    this.rootContainerName = rootContainerName;
  }

  public String getLocation() {
    return location;
  }

  public TypedComponentIdentifier getComponentIdentifier() {
    return componentIdentifier;
  }

  public String getRootContainerName() {
    return rootContainerName;
  }
}
