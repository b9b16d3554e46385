// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.module.deployment.api;

public interface DeploymentServiceAware {

  void setDeploymentService(DeploymentService deploymentService);
}
