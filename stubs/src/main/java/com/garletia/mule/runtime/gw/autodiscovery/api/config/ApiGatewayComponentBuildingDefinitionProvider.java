// Stand-in for the API gateway (host program): only the members the plug-in calls.
package com.garletia.mule.runtime.gw.autodiscovery.api.config;

/** The gateway's configuration elements; the plug-in only uses its class loader to find the gateway's classes. */
public class ApiGatewayComponentBuildingDefinitionProvider {
}
