package com.garletia.dias.configurator;

import com.garletia.dias.exception.AgentConfiguratorException;
import com.garletia.dias.mule.agent.CertificateProcessor;
import com.garletia.dias.mule.agent.unified.AgentInstaller;
import com.garletia.dias.mule.agent.version.MuleVersion;
import com.garletia.dias.util.ConsoleLogger;
import com.garletia.dias.util.ExceptionUtils;
import com.garletia.dias.util.InstallerMessages;

import java.io.File;

/**
 * Main class for the agent configurator application. This application is responsible for: 1.
 * Validating command-line arguments 2. Setting up necessary system properties 3. Initializing
 * installation components 4. Configuring the Mule agent
 */
public class AgentConfiguratorApp {

  /**
   * Main entry point for the agent configurator application.
   *
   * @param args Command-line arguments where the first argument should be the Mule home directory
   */
  public static void main(String[] args) {
    // Messages are loaded first because every error path below reads from InstallerMessages.
    InstallerMessages.loadMessages();
    if (args.length > 0) {
      File file = new File(args[0]);
      if (file.isDirectory()) {
        // Mule home is set under both property names before version detection and installation
        // steps run.
        System.getProperties().setProperty("muleHome", args[0]);
        System.setProperty("mule.home", args[0]);

        try {
          MuleVersion.detect();
          AgentInstaller agentInstaller = new AgentInstaller();
          // These steps run in order. An exception skips the remaining steps, including the
          // configuration push.
          agentInstaller.copyAgentJar();
          agentInstaller.writeServerId();
          agentInstaller.adjustFilebeatRegistry();
          agentInstaller.writeToWrapperConfFile();

          AgentConfigurator agentConfigurator = new AgentConfigurator();
          boolean isConfigPushSuccessful = agentConfigurator.pushConfiguration();
          // Certificates are processed only after a successful configuration push.
          if (isConfigPushSuccessful) {
            CertificateProcessor certificateProcessor = new CertificateProcessor();
            certificateProcessor.processCertificates();
          } else {
            ConsoleLogger.debug("Certificates not processed due to failure in configuration push.");
          }
        } catch (AgentConfiguratorException e) {
          // Nothing is rethrown, so main returns normally on every failure after printing the
          // error.
          ConsoleLogger.error(e.getMessage());
        } catch (Exception e) {
          ConsoleLogger.error(
              InstallerMessages.unexpectedError()
                  + "\n\tException: "
                  + ExceptionUtils.restrictStackTrace(e));
        }
      } else {
        ConsoleLogger.error(InstallerMessages.invalidMuleHome());
      }
    } else {
      ConsoleLogger.error(InstallerMessages.notProvidedMuleHome());
    }
  }
}
