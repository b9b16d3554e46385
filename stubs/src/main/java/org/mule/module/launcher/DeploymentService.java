// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.module.launcher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mule.module.launcher.application.Application;

/** Keeps the deployed applications and the deployment listeners, and tells the listeners of each deployment. */
public class DeploymentService {

  private final List<Application> applications = new CopyOnWriteArrayList<>();
  private final List<DeploymentListener> deploymentListeners = new CopyOnWriteArrayList<>();

  public List<Application> getApplications() {
    return applications;
  }

  public void addDeploymentListener(DeploymentListener listener) {
    deploymentListeners.add(listener);
  }

  public void removeDeploymentListener(DeploymentListener listener) {
    deploymentListeners.remove(listener);
  }

  /** Deploys an application: its context is created, initialised and configured, then it is listed. */
  public void deploy(Application application) {
    String name = application.getArtifactName();
    for (DeploymentListener listener : deploymentListeners) {
      listener.onDeploymentStart(name);
      listener.onMuleContextCreated(name, application.getMuleContext());
      listener.onMuleContextInitialised(name, application.getMuleContext());
      listener.onMuleContextConfigured(name, application.getMuleContext());
    }
    applications.add(application);
    for (DeploymentListener listener : deploymentListeners) {
      listener.onDeploymentSuccess(name);
    }
  }
}
