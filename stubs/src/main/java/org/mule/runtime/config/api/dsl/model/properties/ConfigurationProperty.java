// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.config.api.dsl.model.properties;

public interface ConfigurationProperty {

  Object getRawValue();
}
