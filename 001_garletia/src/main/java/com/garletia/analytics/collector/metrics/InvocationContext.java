/*
 * Mutable holder for the details of one message-processing invocation. It is filled through
 * setters and read by InvocationContextToFactTransformer, which copies each non-null field into a
 * fact. Every field starts null except the gateway flag, which starts false. The class has no
 * synchronization, so filling and reading a context on different threads needs outside
 * coordination.
 */
package com.garletia.analytics.collector.metrics;

import javax.annotation.Nullable;

/**
 * Context for creating mule message processing metrics.
 */
public class InvocationContext {

  /**
   * The transformer stores the action as a typed fact attribute rather than as a string dimension.
   */
  public enum Action {
    PRE_INVOKE,
    /**
     * Successful processing in the mule flow (no exception)
     */
    POST_INVOKE_SUCCESS,

    /**
     * Exception processing in the mule flow
     */
    POST_INVOKE_ERROR,

    PROCESSED_API_GATEWAY_EVENT,
    BLOCKED_API_GATEWAY_EVENT;
  }

  /**
   * Only a true value reaches the fact; the transformer adds no attribute while this stays false.
   */
  private boolean isApiGatewayInvolved = false;

  public boolean isApiGatewayInvolved() {
    return isApiGatewayInvolved;
  }

  public void setApiGatewayInvolved(boolean isApiGatewayInvolved) {
    this.isApiGatewayInvolved = isApiGatewayInvolved;
  }

  @Nullable
  public Action getAction() {
    return action;
  }

  @Nullable
  public String getInvocationId() {
    return invocationId;
  }

  @Nullable
  private Action action;
  @Nullable
  private String invocationId;
  @Nullable
  private String flowName;
  @Nullable
  private String connector;
  @Nullable
  private String remoteHost;
  @Nullable
  private String remotePort;
  @Nullable
  private String protocol;
  @Nullable
  private String clientId;
  @Nullable
  private String endpoint;
  @Nullable
  private String operation;

  @Nullable
  public String getFlowName() {
    return flowName;
  }

  @Nullable
  public String getConnector() {
    return connector;
  }

  @Nullable
  public String getClientId() {
    return clientId;
  }

  @Nullable
  public String getRemoteHost() {
    return remoteHost;
  }

  public void setAction(Action action) {
    this.action = action;
  }

  public void setInvocationId(@Nullable String invocationId) {
    this.invocationId = invocationId;
  }

  public void setFlowName(String flowName) {
    this.flowName = flowName;
  }

  public void setConnector(String connector) {
    this.connector = connector;
  }

  public void setRemoteHost(@Nullable String remoteHost) {
    this.remoteHost = remoteHost;
  }

  public void setRemotePort(@Nullable String remotePort) {
    this.remotePort = remotePort;
  }

  public void setProtocol(@Nullable String protocol) {
    this.protocol = protocol;
  }

  public void setClientId(@Nullable String clientId) {
    this.clientId = clientId;
  }

  public void setEndpoint(@Nullable String endpoint) {
    this.endpoint = endpoint;
  }

  /**
   * Stored as hostHeader and emitted as the host_header dimension.
   */
  public void setHostHeader(@Nullable String host) {
    hostHeader = host;
  }

  /**
   * The parameter is named sourceHeader, but it is stored as sourceHash and emitted as the
   * source_hash dimension.
   */
  public void setSourceHash(@Nullable String sourceHeader) {
    this.sourceHash = sourceHeader;
  }

  @Nullable
  private String hostHeader;
  @Nullable
  private String sourceHash;

  @Nullable
  public String getRemotePort() {
    return remotePort;
  }

  @Nullable
  public String getProtocol() {
    return protocol;
  }

  @Nullable
  public String getEndpoint() {
    return endpoint;
  }

  @Nullable
  public String getHostHeader() {
    return hostHeader;
  }

  @Nullable
  public String getSourceHash() {
    return sourceHash;
  }

  @Nullable
  public String getOperation() {
    return operation;
  }

  public void setOperation(@Nullable String operation) {
    this.operation = operation;
  }

  /**
   * The base path becomes a fact attribute, not a dimension, when the context is transformed.
   */
  @Nullable
  private String basePath;

  @Nullable
  public String getBasePath() {
    return basePath;
  }

  public void setBasePath(@Nullable String basePath) {
    this.basePath = basePath;
  }

  /**
   * Lists every field plus the gateway flag, so the output covers everything the transformer can
   * copy into a fact.
   */
  @Override
  public String toString() {
    return "InvocationContext [action=" + action + ", invocationId=" + invocationId
        + ", flowName=" + flowName + ", connector=" + connector
        + ", remoteHost=" + remoteHost + ", remotePort=" + remotePort
        + ", protocol=" + protocol + ", clientId=" + clientId + ", endpoint=" + endpoint
        + ", operation=" + operation + ", hostHeader=" + hostHeader + ", sourceHash="
        + sourceHash + ", basePath=" + basePath + ", apiGatewayInvolved=" + isApiGatewayInvolved + "]";
  }


}
