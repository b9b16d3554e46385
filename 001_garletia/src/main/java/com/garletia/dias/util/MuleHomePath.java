/*
 * Builds paths under the directory given by the muleHome system property, read on every call. Most
 * methods only join segments; getMuleLibPath and the two filebeat methods go through getPath,
 * which returns a path only if it exists on disk.
 */
package com.garletia.dias.util;

import com.garletia.dias.exception.AgentConfiguratorException;

import java.nio.file.Path;
import java.nio.file.Paths;

public class MuleHomePath {

    private static String getMuleHome() {
        return System.getProperty("muleHome");
    }

    public static Path getConfigPath(String file) {
        return Paths.get(getMuleHome(), "conf", file);
    }

    public static Path getMule3AgentPluginPath(String file) {
        return Paths.get(getMuleHome(), "plugins", "mule-agent-plugin", "lib", file);
    }

    public static Path getMule4AgentPluginPath() {
        return Paths.get(getMuleHome(), "server-plugins", "mule-agent-plugin", "lib");
    }

    public static Path getAMConfigPath(String file) {
        return Paths.get(getMuleHome(), "am", "config", file);
    }

    public static Path getAMCertsPath() {
        return Paths.get(getMuleHome(), "am", "config", "certs");
    }

    public static Path getAMLibPath(String file) {
        return Paths.get(getMuleHome(), "am", "lib", file);
    }

    public static Path getMuleLibPath(String file) {
        Path p = getPath(getMuleHome(), "lib", "mule", file);
        if (p != null) {
            return p;
        } else {
            throw new AgentConfiguratorException(InstallerMessages.invalidMuleLibPath());
        }
    }

    public static Path getFilebeatDataPath(String file) {
        return getPath(getMuleHome(), ".mule", ".am", "filebeat", "data", file);
    }

    public static Path getLinuxServiceFilebeatDataPath(String file) {
        // The filebeat.service.data.path system property overrides the default base
        // /var/lib/filebeat.
        return getPath(System.getProperty("filebeat.service.data.path", "/var/lib/filebeat"), file);
    }

    /**
     * Any exception, such as bad path syntax or a null first segment, yields null, as a missing
     * file does.
     */
    private static Path getPath(String first, String... more) {
        try {
            Path p = Paths.get(first, more);
            return p != null && p.toFile().exists() ? p : null;
        } catch (Exception e) {
            return null;
        }
    }
}
