// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.api.component;

public class TypedComponentIdentifier {

  private final ComponentIdentifier identifier;

  public TypedComponentIdentifier(ComponentIdentifier identifier) {
    this.identifier = identifier;
  }

  public ComponentIdentifier getIdentifier() {
    return identifier;
  }
}
