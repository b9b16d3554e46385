/*
 * Loads a classpath properties file into one shared static Properties object and returns message
 * text for installer conditions, each fixed key behind its own accessor. loadMessages must run
 * before any accessor, because messages stays null until then and every accessor reads it.
 */
package com.garletia.dias.util;

import com.garletia.dias.configurator.AgentConfigurator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class InstallerMessages {

    public static final String MESSAGES_PROPERTIES = "messages.properties";

    private static Properties messages;

    public static void loadMessages() {
        try (InputStream in = AgentConfigurator.class.getClassLoader().getResourceAsStream(MESSAGES_PROPERTIES)) {
            messages = new Properties();
            messages.load(in);
        } catch (IOException e) {
            System.exit(1);
        }
    }

    public static String invalidMuleHome() {
        return formatMessage("mule.home.error");
    }

    public static String notProvidedMuleHome() {
        return formatMessage("mule.home.not.specified");
    }

    public static String agentConfigPropertyMissing() {
        return formatMessage("agent.config.property.missing");
    }

    public static String agentConfigSuccessfully() {
        return formatMessage("mule.agent.successfully.configured");
    }

    public static String unauthorized() {
        return formatMessage("https.unauthorized");
    }

    public static String proxyConfigMissing() {
        return formatMessage("agent.config.proxy.missing");
    }

    public static String invalidMuleLibPath() {
        return formatMessage("mule.lib.path.invalid");
    }

    public static String unexpectedError() {
        return formatMessage("unexpected.error");
    }
    /**
     * Returns null when the key is missing from the loaded file.
     */
    private static String formatMessage(String key) {
        return messages.getProperty(key);
    }
}
