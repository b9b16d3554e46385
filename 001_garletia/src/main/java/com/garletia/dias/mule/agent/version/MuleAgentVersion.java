/*
 * Picks the analytics agent setup for a Mule runtime by major version: where its plugin and
 * unified agent live, and which jar name pattern identifies it. detect returns the first constant
 * whose supports accepts the version. getLibTarget joins that constant's unified agent path with
 * the matching jar found in the AM lib directory, so it throws when no jar there matches.
 */
package com.garletia.dias.mule.agent.version;

import com.garletia.dias.util.MuleHomePath;
import com.garletia.dias.util.Version;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Path;
import java.nio.file.Paths;

public enum MuleAgentVersion {

  /**
   * Both paths come from the Mule 4 agent plugin path. A jar such as
   * analytics-metrics-collector-mule4-2.1.0.jar matches, with the optional groups taking 2. and 1.
   * and the last group taking 0.
   */
  MULE_4(MuleHomePath.getMule4AgentPluginPath(), MuleHomePath.getMule4AgentPluginPath(),
      "analytics-metrics-collector-mule4-(\\d+\\.)?(\\d+\\.)?(\\*|\\d+).*?.jar") {

    @Override
    public boolean supports(final Version v) {
      return v.getMajor() == 4;
    }
  };

  private final Path agentPluginPath;
  private final Path unifiedAgentPath;
  private final String unifiedAgentNamePattern;

  MuleAgentVersion(
      final Path agentPluginPath,
      final Path unifiedAgentPath,
      final String unifiedAgentNamePattern) {
    this.agentPluginPath = agentPluginPath;
    this.unifiedAgentPath = unifiedAgentPath;
    this.unifiedAgentNamePattern = unifiedAgentNamePattern;
  }

  abstract boolean supports(final Version v);

  public String getUnifiedAgentNamePattern() {
    return unifiedAgentNamePattern;
  }

  public Path getAgentPluginPath() {
    return agentPluginPath;
  }

  public Path getUnifiedAgentPath() {
    return unifiedAgentPath;
  }

  public File getAgentAMFile() {
    final File libDirectory = MuleHomePath.getAMLibPath("").toFile();

    // listFiles returns null when the directory is missing or unreadable, and the check below
    // treats that the same as finding no match.
    File[] files = libDirectory.listFiles(new FilenameFilter() {

      @Override
      public boolean accept(File dir, String name) {
        return name.matches(getUnifiedAgentNamePattern());
      }

    });

    if (files != null && files.length > 0) {
      // When several jars match, the first one in the file system's listing order wins.
      return files[0];
    } else {
      throw new IllegalArgumentException("Agent file not found");
    }
  }

  public Path getLibTarget() {
    return Paths.get(getUnifiedAgentPath().toString(), getAgentAMFile().getName());
  }

  public static MuleAgentVersion detect(final Version version) {
    for (MuleAgentVersion muleAgentVersion : values()) {
      if (muleAgentVersion.supports(version))
        return muleAgentVersion;
    }

    throw new IllegalArgumentException(String.format("No am agent support for Mule version '%s'",
        version));
  }
}
