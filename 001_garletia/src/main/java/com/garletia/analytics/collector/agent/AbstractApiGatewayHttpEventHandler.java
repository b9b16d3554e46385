/*
 * Turns API gateway HTTP events of a subclass-defined type T into API metric facts. handle()
 * filters on enablement, null input and the metrics level, then uses the subclass's wrap() to
 * adapt the event. It submits the result to a lazily built API metrics pipeline and, when an app
 * name resolves, also sends a processed-or-blocked InvocationContext to that app's auxiliary
 * inbound pipeline. The inner transformer maps each wrapped event to at most one fact, dropping it
 * according to the metrics level or an unparsable timestamp. Two flags remember when the delegate
 * lacks the flow or app name getters, so later events skip those calls.
 */
package com.garletia.analytics.collector.agent;

import com.google.common.base.Supplier;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.metrics.InvocationContext;
import com.garletia.analytics.collector.metrics.PipelineRegistry;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.EventPipeline;
import com.garletia.analytics.collector.pipeline.Fact;
import com.garletia.analytics.collector.util.HttpUtils;
import com.garletia.analytics.collector.util.ResettableSupplier;

import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public abstract class AbstractApiGatewayHttpEventHandler<T> extends AbstractMessageHandler implements InternalMessageHandler<T> {

  private static final Logger LOGGER = LogManager.getLogger(AbstractApiGatewayHttpEventHandler.class);

  private static final DateTimeFormatter ISO_8601_TIME_PARSER = ISODateTimeFormat.dateTime();

  /**
   * Each flag is switched off permanently the first time the matching getter throws
   * NoSuchMethodError, and nothing sets it back. The flags are shared by handle() and the
   * transformer.
   */
  private boolean isFlowNameAvailable = true;
  private boolean isAppNameAvailable = true;

  @Inject
  private Configuration configuration;

  @Inject
  private PipelineRegistry pipelineRegistry;

  /**
   * The Supplier defers pipeline creation until the first get(). Injected fields are filled after
   * construction, so building the pipeline in this initializer would see a null registry. handle()
   * resets this supplier when the configuration requests a pipeline reset.
   */
  private final ResettableSupplier<EventPipeline<HttpEventDelegate>> pipelineSupplier =
      new ResettableSupplier<>(new Supplier<EventPipeline<HttpEventDelegate>>() {
        @Override
        public EventPipeline<HttpEventDelegate> get() {
          return pipelineRegistry.createApiMetricsPipeline(new AnalyticsHttpEventTransformer());
        }
      });

  @Override
  public boolean handle(T httpEvent) {
    // Each early exit returns false, meaning the event was not handled: disabled handler, null
    // event, or metrics level NONE.
    if (!isEnabled()) {
      return false;
    }
    if (httpEvent == null) {
      return false;
    }
    if (configuration.getApiMetricsLevel() == Configuration.ApiMetricsLevel.NONE) {
      return false;
    }
    if (configuration.shouldResetApiMetricsPipeline()) {
      LOGGER.info("Resetting API Metrics pipeline");

      pipelineSupplier.reset();
    }
    // Any exception from wrapping, main submission or the auxiliary submission is logged and turns
    // into false. An event already submitted to the main pipeline before a later failure stays
    // submitted.
    try {
      HttpEventDelegate delegate = wrap(httpEvent);

      pipelineSupplier.get().submit(new Event<>(delegate));

      // The app name passes through configuration.overrideAppId. A null result, or a delegate
      // without getAppName, skips the auxiliary pipeline.
      String appId = resolveAppName(delegate);
      if (appId != null) {
        EventPipeline<InvocationContext> pipeline = pipelineRegistry.getAuxInboundPipeline(appId);
        if (pipeline != null) {
          InvocationContext ic = new InvocationContext();
          HttpEventDelegate.RequestDisposition outcome = delegate.getRequestDisposition();
          // A missing disposition is counted as processed, so only an explicit BLOCKED yields a
          // blocked action.
          ic.setAction(outcome == null || outcome == HttpEventDelegate.RequestDisposition.PROCESSED
              ? InvocationContext.Action.PROCESSED_API_GATEWAY_EVENT
              : InvocationContext.Action.BLOCKED_API_GATEWAY_EVENT);
          ic.setInvocationId(processInvocationId(delegate.getEventId()));
          pipeline.submit(new Event<>(ic));
        }
      }

      return true;
    } catch (Exception e) {
      LOGGER.error("Failed to process HTTP event for API metrics", e);
    }
    return false;
  }

  /**
   * Subclass hook that turns the delegate's event id into the invocation id used for the auxiliary
   * pipeline.
   */
  protected abstract String processInvocationId(String eventId);

  @Nullable
  private String resolveFlowName(HttpEventDelegate delegate) {
    String result = null;
    if (isFlowNameAvailable) {
      try {
        result = delegate.getFlowName();
      } catch (NoSuchMethodError e) {
        isFlowNameAvailable = false;
      }
    }
    return result;
  }

  @Nullable
  private String resolveAppName(HttpEventDelegate delegate) {
    String result = null;
    if (isAppNameAvailable) {
      try {
        String appName = delegate.getAppName();
        result = configuration.overrideAppId(appName);
      } catch (NoSuchMethodError e) {
        isAppNameAvailable = false;
      }
    }
    return result;
  }

  protected abstract HttpEventDelegate wrap(T httpEvent);

  private class AnalyticsHttpEventTransformer implements EventMapper<HttpEventDelegate, Fact> {
    @Override
    public Collection<Event<Fact>> process(Event<HttpEventDelegate> event) {

      HttpEventDelegate httpEvent = event.getValue();

      Fact fact = new Fact();

      HttpEventDelegate.RequestDisposition requestDisposition = httpEvent.getRequestDisposition();

      if (requestDisposition != null) {
        // At level BLOCKED only blocked requests produce facts. An event with no disposition still
        // passes this check and gets no request_disposition dimension.
        if (requestDisposition == HttpEventDelegate.RequestDisposition.PROCESSED && configuration.getApiMetricsLevel() == Configuration.ApiMetricsLevel.BLOCKED) {
          return Collections.emptyList();
        }
        fact.setDimension("request_disposition", requestDisposition.toString().toLowerCase());
      }

      int statusCode = httpEvent.getStatusCode();

      // At level FAILED only status codes that HttpUtils treats as errors are kept. This check
      // follows the disposition check, so both levels are applied in turn.
      if (!HttpUtils.isErrorStatusCode(statusCode) && configuration.getApiMetricsLevel() == Configuration.ApiMetricsLevel.FAILED) {
        return Collections.emptyList();
      }
      fact.setDimension("status_code", String.valueOf(statusCode));

      // Timing is set last, so a timestamp that fails to parse discards the whole partly filled
      // fact.
      setHttpTags(httpEvent, fact);
      setApiTags(httpEvent, fact);
      setPolicyTags(httpEvent, fact);
      setSizingInfo(httpEvent, fact);
      setAdditionalTags(httpEvent, fact);

      try {
        setTimingInfo(httpEvent, fact);
      } catch (ParseException e) {
        LOGGER.error("Failed to parse time in ISO 8601 format in event: {}", httpEvent.toString());
        return Collections.emptyList();
      }

      return Collections.singleton(new Event<>(fact));
    }

    private void setHttpTags(HttpEventDelegate httpEvent, Fact fact) {
      String clientId = httpEvent.getClientId();
      fact.setDimension("client_id", clientId);

      String clientApp = httpEvent.getClientApp();
      fact.setDimension("client_app", clientApp);

      String clientIp = httpEvent.getClientIp();
      fact.setDimension("remote_host", clientIp);

      String verb = httpEvent.getVerb();
      fact.setDimension("method", verb);

      String userAgent = httpEvent.getUserAgent();
      fact.setDimension("user_agent", userAgent);

      String path = httpEvent.getPath();
      // The query string is cut off, so "/orders?id=7" is stored as "/orders", and a path without
      // "?" is stored unchanged.
      fact.setDimension("path", StringUtils.substringBefore(path, "?"));

      String messageId = httpEvent.getEventId();
      fact.setDimension("message_id", messageId);
    }

    private void setApiTags(HttpEventDelegate httpEvent, Fact fact) {
      String apiId = httpEvent.getApiId();
      fact.setDimension("api_id", apiId);

      String apiVersionId = httpEvent.getApiVersionId();
      fact.setDimension("api_version_id", apiVersionId);

      String apiName = httpEvent.getApiName();
      fact.setDimension("api_name", apiName);

      String apiVersion = httpEvent.getApiVersion();
      fact.setDimension("api_version", apiVersion);

      String apiInstanceLabel = httpEvent.getApiInstanceLabel();
      fact.setDimension("api_instance_label", apiInstanceLabel);
    }

    private void setPolicyTags(HttpEventDelegate httpEvent, Fact fact) {
      String id = httpEvent.getPolicyId();
      fact.setDimension("policy_id", id);

      String name = httpEvent.getPolicyName();
      fact.setDimension("policy_name", name);

      String outcome = httpEvent.getPolicyOutcome();
      fact.setDimension("policy_outcome", outcome);
    }

    private void setTimingInfo(HttpEventDelegate httpEvent, Fact fact) throws ParseException {
      String received = httpEvent.getReceivedTs();
      String replied = httpEvent.getRepliedTs();

      long receivedTs = toEpochTime(received);
      long repliedTs = toEpochTime(replied);
      // A reply stamped before receipt is clamped to zero: received 1000 ms and replied 990 ms
      // give a response_time of 0. _time holds the received time in epoch milliseconds.
      long delta = repliedTs - receivedTs;

      fact.setLongMetric("_time", receivedTs);
      fact.setLongMetric("response_time", Math.max(delta, 0));
    }

    private void setSizingInfo(HttpEventDelegate httpEvent, Fact fact) {
      int requestSize = httpEvent.getRequestBytes();
      // Negative sizes are left out instead of being recorded as metrics.
      if (requestSize >= 0) {
        fact.setLongMetric("request_size", (long) requestSize);
      }
      int responseSize = httpEvent.getResponseBytes();
      if (responseSize >= 0) {
        fact.setLongMetric("response_size", (long) responseSize);
      }
    }

    private long toEpochTime(String iso8601dateTime) throws ParseException {
      try {
        return ISO_8601_TIME_PARSER.parseMillis(iso8601dateTime);
      } catch (Exception e) {
        throw new ParseException(iso8601dateTime, 0);
      }
    }

    /**
     * flow_id and app_id may end up null when the delegate returns null or lacks the getter.
     * app_id goes through the same override as in handle().
     */
    private void setAdditionalTags(HttpEventDelegate httpEvent, Fact fact) {
      String flowName = resolveFlowName(httpEvent);
      fact.setDimension("flow_id", flowName);

      String appName = resolveAppName(httpEvent);
      fact.setDimension("app_id", appName);
    }
  }

  /**
   * Adapter that subclasses build in wrap() to expose event fields. The getters marked Nullable
   * may return null, and the transformer copies those nulls into dimensions as they are.
   */
  protected interface HttpEventDelegate {

    @Nullable
    RequestDisposition getRequestDisposition();

    String getEventId();

    int getStatusCode();

    int getRequestBytes();

    int getResponseBytes();

    String getClientId();

    String getClientApp();

    String getClientIp();

    String getVerb();

    String getPath();

    String getUserAgent();

    String getApiId();

    String getApiName();

    String getApiVersion();

    @Nullable
    String getApiVersionId();

    @Nullable
    String getApiInstanceLabel();

    @Nullable
    String getPolicyId();

    @Nullable
    String getPolicyName();

    @Nullable
    String getPolicyOutcome();

    String getReceivedTs();

    String getRepliedTs();

    @Nullable
    String getFlowName();

    @Nullable
    String getAppName();

    enum RequestDisposition {
      PROCESSED,
      BLOCKED
    }
  }
}
