package com.garletia.dias.mule.agent.unified;

import com.garletia.dias.mule.agent.DefaultCertificateDetails;
import com.garletia.dias.mule.agent.version.MuleAgentVersion;
import com.garletia.dias.mule.agent.version.MuleVersion;
import com.garletia.dias.service.DefaultAuthenticationProxyFactory;
import com.garletia.dias.util.ConsoleLogger;
import com.garletia.dias.util.MuleHomePath;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Installs the analytics collector into the Mule home given to the configurator, for the Mule version
 * detected by {@link MuleVersion#detect()}.
 */
public class AgentInstaller {

  /** System properties the collector reads at start, added to conf/wrapper.conf. */
  private static final String[] WRAPPER_PROPERTIES = {"anypoint.platform.config.analytics.agent.enabled=true"};
  private static final String WRAPPER_CONF = "wrapper.conf";
  private static final Charset WRAPPER_CONF_CHARSET = StandardCharsets.ISO_8859_1;
  private static final Pattern WRAPPER_ADDITIONAL = Pattern.compile("\\s*wrapper\\.java\\.additional\\.(\\d+)\\s*=.*");
  private static final String FILEBEAT_REGISTRY = "registry";

  private final MuleAgentVersion version = MuleVersion.version();

  /** Copies the collector jar from am/lib into the agent plug-in's lib, replacing any other version there. */
  public void copyAgentJar() throws IOException {
    final File agentJar = version.getAgentAMFile();
    File[] installed = version.getUnifiedAgentPath().toFile().listFiles(new FilenameFilter() {

      @Override
      public boolean accept(File dir, String name) {
        return name.matches(version.getUnifiedAgentNamePattern()) && !name.equals(agentJar.getName());
      }

    });
    if (installed != null) {
      for (File old : installed) {
        Files.delete(old.toPath());
        ConsoleLogger.info("Removed " + old);
      }
    }
    Files.copy(agentJar.toPath(), version.getLibTarget(), StandardCopyOption.REPLACE_EXISTING);
    ConsoleLogger.info("Copied " + agentJar.getName() + " to " + version.getUnifiedAgentPath());
  }

  /** Writes am/config/server.id (the agent certificate's common name), which the collector reads. */
  public void writeServerId() throws IOException {
    String serverId = new DefaultCertificateDetails(DefaultAuthenticationProxyFactory.JKS).getServerId();
    if (serverId == null) {
      ConsoleLogger.warn("server.id not written: no keystore password in mule-agent.yml to open "
          + DefaultAuthenticationProxyFactory.MULE_AGENT_JKS);
      return;
    }
    Path serverIdFile = MuleHomePath.getAMConfigPath("server.id");
    Files.createDirectories(serverIdFile.getParent());
    Files.write(serverIdFile, serverId.getBytes(StandardCharsets.UTF_8));
    ConsoleLogger.info("Server id " + serverId + " written to " + serverIdFile);
  }

  /**
   * Carries the filebeat registry of the filebeat service over to the embedded filebeat's data folder,
   * when it is only in the former, so that log files already shipped are not shipped again.
   */
  public void adjustFilebeatRegistry() throws IOException {
    Path serviceRegistry = MuleHomePath.getLinuxServiceFilebeatDataPath(FILEBEAT_REGISTRY);
    if (serviceRegistry == null || MuleHomePath.getFilebeatDataPath(FILEBEAT_REGISTRY) != null) {
      return;
    }
    File target = Paths.get(System.getProperty("muleHome"), ".mule", ".am", "filebeat", "data", FILEBEAT_REGISTRY).toFile();
    if (serviceRegistry.toFile().isDirectory()) {
      FileUtils.copyDirectory(serviceRegistry.toFile(), target);
    } else {
      FileUtils.copyFile(serviceRegistry.toFile(), target);
    }
    ConsoleLogger.info("Filebeat registry copied from " + serviceRegistry + " to " + target);
  }

  /** Adds the collector's properties to conf/wrapper.conf as wrapper.java.additional.&lt;n&gt; lines, once. */
  public void writeToWrapperConfFile() throws IOException {
    Path wrapperConf = MuleHomePath.getConfigPath(WRAPPER_CONF);
    List<String> lines = new ArrayList<>(Files.readAllLines(wrapperConf, WRAPPER_CONF_CHARSET));
    int last = 0;
    StringBuilder options = new StringBuilder();
    for (String line : lines) {
      Matcher m = WRAPPER_ADDITIONAL.matcher(line);
      if (m.matches()) {
        last = Math.max(last, Integer.parseInt(m.group(1)));
        options.append(line).append('\n');
      }
    }
    int added = 0;
    for (String property : WRAPPER_PROPERTIES) {
      if (options.indexOf("-D" + property.substring(0, property.indexOf('=') + 1)) < 0) {
        lines.add("wrapper.java.additional." + (++last) + "=-D" + property);
        added++;
      }
    }
    if (added > 0) {
      Files.write(wrapperConf, lines, WRAPPER_CONF_CHARSET);
      ConsoleLogger.info("Added " + added + " agent propert" + (added == 1 ? "y" : "ies") + " to " + wrapperConf);
    } else {
      ConsoleLogger.info("Agent properties already in " + wrapperConf);
    }
  }
}
