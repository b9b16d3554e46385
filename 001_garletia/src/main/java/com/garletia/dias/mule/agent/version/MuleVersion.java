/*
 * Detects the Mule version from the core jar in Mule's lib directory and stores it in the shared
 * singleton. version() returns whatever was last stored, so callers need detect() to have run
 * first.
 */
package com.garletia.dias.mule.agent.version;

import com.garletia.dias.util.MuleHomePath;
import com.garletia.dias.util.Version;

public class MuleVersion {

  private static MuleAgentVersionSingleton muleVersion =
      MuleAgentVersionSingleton.INSTANCE;

  public static MuleAgentVersion version() {
    return muleVersion.getVersion();
  }

  public static void detect() {
    // The pattern matches jar names such as mule-core-4.4.0.jar, with groups 4., 4. and 0; the
    // first two groups are optional, so mule-core-4.jar also matches.
    MuleAgentVersion version =
        MuleAgentVersion.detect(Version.create(MuleHomePath.getMuleLibPath("").toFile(),
            "mule-core-(\\d+\\.)?(\\d+\\.)?(\\*|\\d+).*?.jar",
            "Cannot detect Mule Version"));
    muleVersion.setVersion(version);
  }
}
