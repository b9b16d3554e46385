// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls, and a way for a host program to fill it.
package org.mule.runtime.module.deployment.api;

import org.mule.runtime.deployment.model.api.application.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The deployed applications; tells its listeners when one has been deployed and when one starts undeploying. */
public class DeploymentService {

  private final List<Application> applications = new CopyOnWriteArrayList<>();
  private final List<DeploymentListener> listeners = new CopyOnWriteArrayList<>();

  public void addDeploymentListener(DeploymentListener listener) {
    listeners.add(listener);
  }

  public List<Application> getApplications() {
    return new ArrayList<>(applications);
  }

  public Application findApplication(String appName) {
    for (Application app : applications) {
      if (app.getArtifactName().equals(appName)) {
        return app;
      }
    }
    return null;
  }

  public void deploy(Application app) {
    applications.add(app);
    for (DeploymentListener listener : listeners) {
      listener.onDeploymentSuccess(app.getArtifactName());
    }
  }

  public void undeploy(String appName) {
    Application app = findApplication(appName);
    if (app != null) {
      for (DeploymentListener listener : listeners) {
        listener.onUndeploymentStart(appName);
      }
      applications.remove(app);
    }
  }
}
