/*
 * Guice module that registers the collector agent's internal message handlers and its service.
 * Each handler is bound against the exact generic handler type it accepts: application metrics, a
 * list of JMX metrics, gateway HTTP events or Mule context notifications. The anonymous
 * TypeLiteral subclasses keep those type arguments, which Java erasure would otherwise drop.
 * CollectorAgentService is bound as a concrete service alongside the handlers.
 */
package com.garletia.analytics.collector.agent;

import com.google.inject.Binder;
import com.google.inject.TypeLiteral;
import com.garletia.agent.configuration.guice.BaseModuleProvider;
import com.garletia.agent.domain.monitoring.GroupedApplicationsMetrics;
import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;

import java.util.ArrayList;

import org.mule.runtime.core.api.context.notification.MuleContextNotification;

public class ModuleProvider extends BaseModuleProvider {

  @Override
  protected void configureModule(Binder binder) {
    bindInternalHandler(
        binder, AppStatsHandler.class,
        new TypeLiteral<InternalMessageHandler<GroupedApplicationsMetrics>>() {});
    bindInternalHandler(
        binder, JMXMetricHandler.class,
        new TypeLiteral<InternalMessageHandler<ArrayList<Metric>>>() {});
    bindInternalHandler(
        binder, ApiGatewayHttpEventHandler.class,
        new TypeLiteral<InternalMessageHandler<AnalyticsHttpEvent>>() {});
    bindInternalHandler(
        binder, MuleContextHandler.class,
        new TypeLiteral<InternalMessageHandler<MuleContextNotification>>() {});

    bindConcreteService(binder, CollectorAgentService.class);
  }
}
