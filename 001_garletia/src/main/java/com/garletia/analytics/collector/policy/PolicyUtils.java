package com.garletia.analytics.collector.policy;

import java.util.Collections;

import org.mule.runtime.deployment.model.api.application.ApplicationPolicyManager;

public class PolicyUtils {

  public static final String HEADER_INJECTION_POLICY = "http-header-injection";
  public static final String WORKER_HEADER = "x-anypnt-app-worker";

  private PolicyUtils() {}

  /** Registers the policy adding header {@code x-anypnt-app-worker: <workerHash>} to the app's HTTP requests. */
  public static void registerHeaderInjectionPolicy(ApplicationPolicyManager policyManager, String workerHash) {
    policyManager.addPolicy(HEADER_INJECTION_POLICY, Collections.singletonMap(WORKER_HEADER, workerHash));
  }
}
