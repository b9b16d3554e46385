// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.module.launcher;

import org.mule.api.MuleContext;

/** Told by the deployment service about each step of deploying and undeploying an application. */
public interface DeploymentListener {

  void onDeploymentStart(String artifactName);

  void onDeploymentSuccess(String artifactName);

  void onDeploymentFailure(String artifactName, Throwable cause);

  void onUndeploymentStart(String artifactName);

  void onUndeploymentSuccess(String artifactName);

  void onUndeploymentFailure(String artifactName, Throwable cause);

  void onMuleContextCreated(String artifactName, MuleContext context);

  void onMuleContextInitialised(String artifactName, MuleContext context);

  void onMuleContextConfigured(String artifactName, MuleContext context);
}
