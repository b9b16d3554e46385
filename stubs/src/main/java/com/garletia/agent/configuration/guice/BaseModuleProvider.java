// Stand-in for the Mule runtime agent (host program): only the members the plug-ins call.
package com.garletia.agent.configuration.guice;

import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.MuleAgentService;
import com.garletia.agent.services.application.properties.AgentApplicationPropertiesService;
import com.google.inject.AbstractModule;
import com.google.inject.Binder;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;

import java.util.ArrayList;
import java.util.List;

/**
 * A plug-in's Guice module. Each internal handler is bound as a singleton and collected into the injectable
 * List<InternalMessageHandler<?>> (in binding order); each concrete service is bound as a singleton and added to
 * the set of MuleAgentService; AgentApplicationPropertiesService is injectable.
 */
public abstract class BaseModuleProvider extends AbstractModule {

  private final List<Class<? extends InternalMessageHandler<?>>> handlerClasses = new ArrayList<>();

  protected abstract void configureModule(Binder binder);

  @Override
  protected final void configure() {
    configureModule(binder());
    bind(AgentApplicationPropertiesService.class).in(Singleton.class);
    bind(new TypeLiteral<List<InternalMessageHandler<?>>>() {}).toProvider(new HandlerListProvider(handlerClasses))
        .in(Singleton.class);
  }

  protected <T> void bindInternalHandler(Binder binder, Class<? extends InternalMessageHandler<T>> handlerClass,
                                         TypeLiteral<InternalMessageHandler<T>> type) {
    binder.bind(handlerClass).in(Singleton.class);
    binder.bind(type).to(handlerClass);
    handlerClasses.add(handlerClass);
  }

  protected void bindConcreteService(Binder binder, Class<? extends MuleAgentService> serviceClass) {
    binder.bind(serviceClass).in(Singleton.class);
    Multibinder.newSetBinder(binder, MuleAgentService.class).addBinding().to(serviceClass);
  }

  private static final class HandlerListProvider implements Provider<List<InternalMessageHandler<?>>> {

    private final List<Class<? extends InternalMessageHandler<?>>> handlerClasses;
    @Inject
    private Injector injector;

    private HandlerListProvider(List<Class<? extends InternalMessageHandler<?>>> handlerClasses) {
      this.handlerClasses = handlerClasses;
    }

    @Override
    public List<InternalMessageHandler<?>> get() {
      List<InternalMessageHandler<?>> handlers = new ArrayList<>();
      for (Class<? extends InternalMessageHandler<?>> handlerClass : handlerClasses) {
        handlers.add(injector.getInstance(handlerClass));
      }
      return handlers;
    }
  }
}
