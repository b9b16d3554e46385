/*
 * Collects the properties for one named application from every *.yml file in the conf directory
 * under the configured Mule home. Each file's matches are merged into one Properties object, so a
 * key found in several files keeps the value from the file read last; the order of the directory
 * listing is not set here. Unreadable files are logged and skipped.
 */
package com.garletia.analytics.collector.agent;

import com.google.common.base.MoreObjects;
import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.util.Maps;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.yaml.snakeyaml.Yaml;

@Singleton
public class YamlApplicationPropertiesService {

  private static final Logger LOGGER = LogManager.getLogger(YamlApplicationPropertiesService.class);

  private static final String SERVICES = "services";
  private static final String APP_PROP_SERVICE = "mule.agent.application.properties.service";
  private static final String APP_PROP_CONFIGS = "applicationPropertiesConfigurations";
  private static final String APP_NAME = "applicationName";
  private static final String PROPERTIES = "properties";

  @Inject
  private Configuration configuration;

  public Properties getPropertiesForApplication(String appName) {
    Properties properties = new Properties();
    Path confPath = configuration.getMuleHome().resolve("conf");

    // read yml files from conf directory
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(confPath, "*.yml")) {
      for (Path path : stream) {
        try {
          properties.putAll(readAppProperties(appName, path));
        } catch (IOException e) {
          LOGGER.info("Failed to read yml file {}. Skipped.", path, e);
        }
      }
    } catch (IOException e) {
      // This is also reached when conf does not exist, because newDirectoryStream then throws an
      // IOException; whatever was collected so far, possibly nothing, is returned.
      LOGGER.info("Failed to read yml files from directory. Skipped.");
    }

    return properties;
  }

  private Map<String, String> readAppProperties(String appName, Path ymlFile) throws IOException {

    Map<String, String> results = new HashMap<String, String>();
    String ymlContent = new String(Files.readAllBytes(ymlFile));
    Yaml yaml = new Yaml();
    Map<String, Object> contentMap = Maps.emptyIfNull((Map<String, Object>) yaml.load(ymlContent));
    // The YAML is expected to nest as services, then mule.agent.application.properties.service,
    // then applicationPropertiesConfigurations, a list of maps each holding applicationName and
    // properties.
    Map<String, Object> servicesMap = Maps.emptyIfNull((Map<String, Object>) contentMap.get(SERVICES));
    Map<String, Object> appPropSvcMap = Maps.emptyIfNull((Map<String, Object>) servicesMap.get(APP_PROP_SERVICE));
    // firstNonNull supplies an empty list when the configurations key is absent, so the loop does
    // not run.
    List<Map<String, Object>> appPropMaps =
        (List<Map<String, Object>>)
            MoreObjects.firstNonNull(appPropSvcMap.get(APP_PROP_CONFIGS), Collections.emptyList());

    for (Map<String, Object> appPropMap : appPropMaps) {
      String name = (String) appPropMap.get(APP_NAME);
      // Calling equals on appName means entries with no applicationName never match; if several
      // entries match, later ones override earlier keys.
      if (appName.equals(name)) {

        Map<String, Object> propsMap = Maps.emptyIfNull((Map<String, Object>) appPropMap.get(PROPERTIES));
        for (Map.Entry<String, Object> entry : propsMap.entrySet()) {
          // Values are stringified, so port: 8081 becomes "8081" and a null value becomes the text
          // "null".
          results.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
      }
    }

    return results;

  }
}
