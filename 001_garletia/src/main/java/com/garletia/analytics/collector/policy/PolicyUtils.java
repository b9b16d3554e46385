/*
 * A static helper that cannot be instantiated. It registers the policy named by
 * HEADER_INJECTION_POLICY with the application's policy manager. It passes a one-entry map from
 * the configuration's worker header name to the given worker hash, and so depends on the caller
 * supplying that hash.
 */
package com.garletia.analytics.collector.policy;

import com.garletia.analytics.collector.config.Configuration;

import java.util.Collections;

import org.mule.runtime.deployment.model.api.application.ApplicationPolicyManager;

public class PolicyUtils {

  public static final String HEADER_INJECTION_POLICY = "http-header-injection";

  private PolicyUtils() {}

  /** Registers the policy adding header {@code x-anypnt-app-worker: <workerHash>} to the app's HTTP requests. */
  public static void registerHeaderInjectionPolicy(ApplicationPolicyManager policyManager, String workerHash) {
    policyManager.addPolicy(HEADER_INJECTION_POLICY, Collections.singletonMap(Configuration.HTTP_APP_WORKER_HEADER, workerHash));
  }
}
