// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.core.api.config;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.jar.Manifest;

/** The runtime's version: from the manifest of the jar holding this class, else the "mule.version" system property. */
public final class MuleManifest {

  private MuleManifest() {}

  public static String getProductVersion() {
    String version = null;
    URL url = MuleManifest.class.getResource("MuleManifest.class");
    if (url != null && "jar".equals(url.getProtocol())) {
      try {
        Manifest manifest = ((JarURLConnection) url.openConnection()).getManifest();
        version = manifest == null ? null : manifest.getMainAttributes().getValue("Implementation-Version");
      } catch (IOException e) {
        version = null;
      }
    }
    if (version == null) {
      version = System.getProperty("mule.version", "Unknown");
    }
    return version;
  }
}
