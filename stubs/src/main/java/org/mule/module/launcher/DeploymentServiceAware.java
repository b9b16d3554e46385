// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.module.launcher;

public interface DeploymentServiceAware {

  void setDeploymentService(DeploymentService deploymentService);
}
