// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.api.component;

/** An application's configuration properties; the plug-in reads its fields by reflection. */
public interface ConfigurationProperties {
}
