/*
 * Collects the ids of the APIs known to a Mule artifact registry by reflection, so it compiles
 * without the gateway's discovery classes. It first gathers Autodiscovery components from the
 * registry and asks each one for its key. If that path throws, it asks an ApiDiscovery instance
 * for all keys instead. If the fallback also fails, the error is logged and the ids gathered so
 * far are returned, which may be none.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.autodiscovery.api.config.ApiGatewayComponentBuildingDefinitionProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.api.artifact.Registry;

@Singleton
public class ApiMetadataExtractor {
    static final Logger LOGGER = LogManager.getLogger(ApiMetadataExtractor.class);

    static String AUTODISCOVERY_CLASS = "com.garletia.mule.runtime.gw.autodiscovery.api.Autodiscovery";

    static String APIDISCOVERY_CLASS = "com.garletia.mule.runtime.gw.autodiscovery.api.ApiDiscovery";

    public Collection<String> getApiIds(Registry registry) {
        Collection<String> result = new ArrayList<>();
        try {
            // Loads the discovery classes through the gateway module's class loader, because they
            // are resolved from that module.
            ClassLoader cl = ApiGatewayComponentBuildingDefinitionProvider.class.getClassLoader();
            try {
                Class autoDiscClass = cl.loadClass(AUTODISCOVERY_CLASS);
                Collection<Object> autoDiscList = registry.lookupAllByType(autoDiscClass);

                Method method = autoDiscClass.getMethod("getApiKey");
                // Each component's ApiKey id is converted to its string form.
                for (Object autoDisc : autoDiscList) {
                    ApiKey apiKey = (ApiKey) method.invoke(autoDisc);
                    result.add(apiKey.id().toString());
                }
            } catch (Exception e) {
                // Any exception in the first strategy leads here, including a missing class or a
                // failure partway through the loop. Ids already added are kept.
                Class c = cl.loadClass(APIDISCOVERY_CLASS);
                // Needs an accessible no-argument constructor on ApiDiscovery.
                Object discovery = c.newInstance();
                Method method = c.getMethod("apiKeys", Registry.class);
                Collection<ApiKey> keys = (Collection<ApiKey>) method.invoke(discovery, registry);
                for (ApiKey key : keys) {
                    result.add(key.id().toString());
                }
            }
        } catch (Exception e) {
            // Reached when the fallback also fails. The caller still gets a non-null collection.
            LOGGER.error("Cannot extract API Metadata", e);
        }
        return result;
    }
}
