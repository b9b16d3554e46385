// Stand-in for the Mule 4 runtime (host program): only the members the plug-in calls.
package org.mule.runtime.deployment.model.api.application;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** An application's policies: keeps each policy added, by its id, with its parameters. */
public class ApplicationPolicyManager {

  private final Map<String, Map<String, String>> policies = new LinkedHashMap<>();

  public synchronized void addPolicy(String policyId, Map<String, String> parameters) {
    policies.put(policyId, parameters);
  }

  public synchronized Map<String, Map<String, String>> getPolicies() {
    return Collections.unmodifiableMap(new LinkedHashMap<>(policies));
  }
}
