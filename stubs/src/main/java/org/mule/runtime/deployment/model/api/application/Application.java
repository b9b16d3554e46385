// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.deployment.model.api.application;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.module.artifact.api.classloader.RegionClassLoader;

/** A deployed application: its name, registry, policy manager and class loader. */
public class Application {

  private final String artifactName;
  private final Registry registry;
  private final ApplicationPolicyManager policyManager;
  private final RegionClassLoader regionClassLoader;

  public Application(String artifactName, Registry registry, ApplicationPolicyManager policyManager,
                     RegionClassLoader regionClassLoader) {
    this.artifactName = artifactName;
    this.registry = registry;
    this.policyManager = policyManager;
    this.regionClassLoader = regionClassLoader;
  }

  public String getArtifactName() {
    return artifactName;
  }

  public Registry getRegistry() {
    return registry;
  }

  public ApplicationPolicyManager getPolicyManager() {
    return policyManager;
  }

  public RegionClassLoader getRegionClassLoader() {
    return regionClassLoader;
  }
}
