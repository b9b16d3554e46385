// Stand-in for the API gateway (host program): only the members the plug-in calls.
package com.garletia.mule.runtime.gw.api.analytics;

/** The policy that blocked a request, and its outcome. */
public class PolicyViolation {

  private final String policyId;
  private final String policyName;
  private final Object outcome;

  public PolicyViolation(String policyId, String policyName, Object outcome) {
    this.policyId = policyId;
    this.policyName = policyName;
    this.outcome = outcome;
  }

  public String getPolicyId() {
    return policyId;
  }

  public String getPolicyName() {
    return policyName;
  }

  public Object getOutcome() {
    return outcome;
  }
}
