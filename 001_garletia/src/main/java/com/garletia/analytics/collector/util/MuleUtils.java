/*
 * Reads data out of a Mule application without letting failures escape: registry lookups and class
 * loader access log a warning and return an empty Optional instead of throwing.
 * lookupStringProperties walks private fields by reflection, from ConfigurationProperties to its
 * resolver, then to the resolver's provider and any parent resolver, and flattens every raw
 * property value into a string map. An exception escaping that walk yields an empty map.
 */
package com.garletia.analytics.collector.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.component.ConfigurationProperties;
import org.mule.runtime.config.api.dsl.model.properties.ConfigurationProperty;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.module.artifact.api.classloader.RegionClassLoader;

public class MuleUtils {
  public static final Logger LOGGER = LogManager.getLogger(MuleUtils.class);

  private MuleUtils() {}

  public static <T> Optional<T> registryLookupByType(String appId, Registry registry, Class<T> objectType) {
    try {
      return registry.lookupByType(objectType);
    } catch (Exception e) {
      LOGGER.warn("Mule registry lookup failed for app " + appId, e);
      return Optional.empty();
    }
  }

  public static <T> Optional<T> registryLookupByName(String appId, Registry registry, String name) {
    try {
      return registry.lookupByName(name);
    } catch (Exception e) {
      LOGGER.warn("Mule registry lookup failed for app " + appId, e);
      return Optional.empty();
    }
  }

  public static Optional<RegionClassLoader> getAppRegionClassLoader(Application app) {
    try {
      return Optional.ofNullable(app.getRegionClassLoader());
    } catch (Exception e) {
      LOGGER.warn("Get app region class loader failed for app " + app.getArtifactName(), e);
      return Optional.empty();
    }
  }

  public static Map<String,String> lookupStringProperties(String appId, Registry registry) {
    try {
      return registry.lookupByType(ConfigurationProperties.class)
              .map(MuleUtils::extractProperties)
              .orElse(Collections.emptyMap());
    } catch (Exception e) {
      LOGGER.warn("Lookup properties failed for app " + appId, e);
      return Collections.emptyMap();
    }
  }

  private static Map<String,String> extractProperties(ConfigurationProperties configurationProperties) {
    // Relies on the private field name; if the field is absent or unreadable, tryReadField gives
    // empty and the result is an empty map.
    return tryReadField(configurationProperties, "configurationPropertiesResolver")
        .map(MuleUtils::resolveProperties).orElse(Collections.emptyMap());
  }

  private static Map<String,String> resolveProperties(Object resolver) {
    Map<String,String> properties =
        new HashMap<>(tryReadField(resolver, "configurationPropertiesProvider")
                         .map(MuleUtils::resolveCompositeProperties)
                         .orElse(Collections.emptyMap()));
    // Parent properties are added after the resolver's own, so on a duplicate key the parent's
    // value wins; recursion continues up the parent chain.
    tryReadField(resolver,"parentResolver").ifPresent(field -> {
      // The field is treated as an Optional holding the parent resolver, which may be empty.
      Optional<Object> parentResolver = (Optional<Object>) field;
      parentResolver.ifPresent(r -> properties.putAll(resolveProperties(r)));
    });
    return properties;
  }

  private static Map<String,String> resolveCompositeProperties(Object provider) {
    Map<String,String> results = new HashMap<>(tryReadField(provider, "configurationAttributes")
        .map(MuleUtils::attributesToMap)
        .orElse(Collections.emptyMap()));
    // Nested providers are read only when this provider has no attributes of its own; each is
    // flattened recursively, and later ones overwrite earlier keys.
    if (results.isEmpty()) {
      tryReadField(provider, "configurationPropertiesProviders").ifPresent(cps -> {
        List<Object> providers = (List<Object>) cps;
        providers.forEach(p -> results.putAll(resolveCompositeProperties(p)));
      });
    }
    return results;
  }

  private static Map<String,String> attributesToMap(Object attributes) {
    Map<String,String> results = new HashMap<>();
    Map<String, ConfigurationProperty> props = (Map<String, ConfigurationProperty>) attributes;
    props.forEach((k,v) -> {
      Object value = v.getRawValue();
      results.put(k, value instanceof String ? (String) value : value.toString());
    });
    return results;
  }

  private static Optional<Object> tryReadField(Object target, String fieldName) {
    try {
      // forceAccess true lets private fields be read; a missing field, an access failure or a null
      // value all become empty.
      return Optional.ofNullable(FieldUtils.readField(target, fieldName, true));
    } catch (Exception e) {
      return Optional.empty();
    }
  }
}
