/*
 * Converts one invocation context into a new fact. Each non-null context field is copied under a
 * fixed dimension name, while the action, base path and gateway flag go into typed attributes.
 * Absent fields are simply left out, so an empty context yields an empty fact. Exactly one event
 * is returned per input. It keeps the input event's time and carries the context's invocation id.
 */
package com.garletia.analytics.collector.metrics;

import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.Fact;

import java.util.Collection;
import java.util.Collections;

public class InvocationContextToFactTransformer implements EventMapper<InvocationContext, Fact> {

  @Override
  public Collection<Event<Fact>> process(Event<InvocationContext> event) {
    InvocationContext context = event.getValue();
    Fact result = new Fact();

    // dimensions
    String connector = context.getConnector();
    if (connector != null) {
      // Field names and dimension names differ: connector becomes endpoint_type and flowName
      // becomes flow_id, while endpoint keeps the name endpoint.
      result.setDimension("endpoint_type", connector);
    }

    String flowName = context.getFlowName();
    if (flowName != null) {
      result.setDimension("flow_id", flowName);
    }

    String remoteIp = context.getRemoteHost();
    if (remoteIp != null) {
      // CountryMapper later reads this remote_host dimension to add the country.
      result.setDimension("remote_host", remoteIp);
    }

    String remotePort = context.getRemotePort();
    if (remotePort != null) {
      result.setDimension("remote_port", remotePort);
    }

    String endpoint = context.getEndpoint();
    if (endpoint != null) {
      result.setDimension("endpoint", endpoint);
    }

    String protocol = context.getProtocol();
    if (protocol != null) {
      result.setDimension("protocol", protocol);
    }

    String operation = context.getOperation();
    if (operation != null) {
      result.setDimension("operation", operation);
    }

    String clientId = context.getClientId();
    if (clientId != null) {
      result.setDimension("client_id", clientId);
    }

    InvocationContext.Action action = context.getAction();
    if (action != null) {
      result.setAttribute(Fact.Attribute.ACTION, action);
    }

    String hostHeader = context.getHostHeader();
    if (hostHeader != null) {
      result.setDimension("host_header", hostHeader);
    }

    String sourceHeader = context.getSourceHash();
    if (sourceHeader != null) {
      result.setDimension("source_hash", sourceHeader);
    }

    String basePath = context.getBasePath();
    if (basePath != null) {
      result.setAttribute(Fact.Attribute.BASE_PATH, basePath);
    }

    // A false flag writes nothing, so later stages see this attribute only when it is true.
    if(context.isApiGatewayInvolved()) {
      result.setAttribute(Fact.Attribute.API_GATEWAY_INVOLVED, true);
    }



    return Collections.singleton(new Event<>(event.getTime(), result, context.getInvocationId()));
  }
}
