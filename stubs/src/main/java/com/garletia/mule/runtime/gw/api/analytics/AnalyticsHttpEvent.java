// Stand-in for the API gateway (host program): only the members the plug-in calls, and a way for a host program to fill it.
package com.garletia.mule.runtime.gw.api.analytics;

/** One HTTP request through a managed API. Timestamps are ISO-8601 with milliseconds. */
public class AnalyticsHttpEvent {

  private String eventId;
  private String clientId;
  private String applicationName;
  private String clientIp;
  private String verb;
  private String path;
  private String userAgent;
  private String apiName;
  private String apiVersion;
  private String instanceName;
  private String receivedTs;
  private String repliedTs;
  private String flowName;
  private String muleAppName;
  private int statusCode;
  private int requestBytes;
  private int responseBytes;
  private Object apiId;
  private Object apiVersionId;
  private RequestDisposition requestDisposition;
  private PolicyViolation policyViolation;

  public String getEventId() {
    return eventId;
  }

  public void setEventId(String eventId) {
    this.eventId = eventId;
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public void setApplicationName(String applicationName) {
    this.applicationName = applicationName;
  }

  public String getClientIp() {
    return clientIp;
  }

  public void setClientIp(String clientIp) {
    this.clientIp = clientIp;
  }

  public String getVerb() {
    return verb;
  }

  public void setVerb(String verb) {
    this.verb = verb;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  public String getApiName() {
    return apiName;
  }

  public void setApiName(String apiName) {
    this.apiName = apiName;
  }

  public String getApiVersion() {
    return apiVersion;
  }

  public void setApiVersion(String apiVersion) {
    this.apiVersion = apiVersion;
  }

  public String getInstanceName() {
    return instanceName;
  }

  public void setInstanceName(String instanceName) {
    this.instanceName = instanceName;
  }

  public String getReceivedTs() {
    return receivedTs;
  }

  public void setReceivedTs(String receivedTs) {
    this.receivedTs = receivedTs;
  }

  public String getRepliedTs() {
    return repliedTs;
  }

  public void setRepliedTs(String repliedTs) {
    this.repliedTs = repliedTs;
  }

  public String getFlowName() {
    return flowName;
  }

  public void setFlowName(String flowName) {
    this.flowName = flowName;
  }

  public String getMuleAppName() {
    return muleAppName;
  }

  public void setMuleAppName(String muleAppName) {
    this.muleAppName = muleAppName;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  public int getRequestBytes() {
    return requestBytes;
  }

  public void setRequestBytes(int requestBytes) {
    this.requestBytes = requestBytes;
  }

  public int getResponseBytes() {
    return responseBytes;
  }

  public void setResponseBytes(int responseBytes) {
    this.responseBytes = responseBytes;
  }

  public Object getApiId() {
    return apiId;
  }

  public void setApiId(Object apiId) {
    this.apiId = apiId;
  }

  public Object getApiVersionId() {
    return apiVersionId;
  }

  public void setApiVersionId(Object apiVersionId) {
    this.apiVersionId = apiVersionId;
  }

  public RequestDisposition getRequestDisposition() {
    return requestDisposition;
  }

  public void setRequestDisposition(RequestDisposition requestDisposition) {
    this.requestDisposition = requestDisposition;
  }

  public PolicyViolation getPolicyViolation() {
    return policyViolation;
  }

  public void setPolicyViolation(PolicyViolation policyViolation) {
    this.policyViolation = policyViolation;
  }
}
