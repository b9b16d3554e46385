// Stand-in for the Mule 3 runtime (host program): only the members the plug-in calls.
package org.mule.module.launcher.application;

import org.mule.api.MuleContext;

/** A deployed application and its context. */
public class Application {

  private final String artifactName;
  private final MuleContext muleContext;

  public Application(String artifactName, MuleContext muleContext) {
    this.artifactName = artifactName;
    this.muleContext = muleContext;
  }

  public String getArtifactName() {
    return artifactName;
  }

  public MuleContext getMuleContext() {
    return muleContext;
  }
}
