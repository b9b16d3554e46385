// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.api.component;

/** Names a component: namespace (e.g. "http") and name (e.g. "request"). */
public class ComponentIdentifier {

  private final String namespace;
  private final String name;

  public ComponentIdentifier(String namespace, String name) {
    this.namespace = namespace;
    this.name = name;
  }

  public String getNamespace() {
    return namespace;
  }

  public String getName() {
    return name;
  }
}
