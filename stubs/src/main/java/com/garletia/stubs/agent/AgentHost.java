// Host harness: does the Mule runtime agent's part in starting a plug-in (stand-in for the agent's plug-in loader).
package com.garletia.stubs.agent;

import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.PostConfigure;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.MuleAgentService;
import com.garletia.agent.services.Switcher;
import com.google.inject.Binding;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.api.DeploymentServiceAware;

/**
 * Loads a plug-in the way the runtime agent does: builds the Guice injector from the plug-in's module, fills the
 * {@code @Configurable} fields of its services (from the given values by field name, else from the annotation) and
 * of its internal handlers (from the annotation), calls their {@code @PostConfigure} methods, hands the deployment
 * service to the services that want it; then starts, switches and stops the services and delivers agent messages to
 * the handlers bound for the message's type.
 */
public final class AgentHost {

  private final Injector injector;
  private final List<MuleAgentService> services;
  private final List<InternalMessageHandler<?>> handlers;

  public AgentHost(Module module, Map<String, ?> serviceValues, DeploymentService deploymentService) {
    injector = Guice.createInjector(module);
    services = new ArrayList<>(injector.getInstance(Key.get(new TypeLiteral<Set<MuleAgentService>>() {})));
    handlers = injector.getInstance(Key.get(new TypeLiteral<List<InternalMessageHandler<?>>>() {}));
    for (MuleAgentService service : services) {
      configure(service, serviceValues);
    }
    for (InternalMessageHandler<?> handler : handlers) {
      configure(handler, Collections.<String, Object>emptyMap());
    }
    for (MuleAgentService service : services) {
      if (service instanceof DeploymentServiceAware) {
        ((DeploymentServiceAware) service).setDeploymentService(deploymentService);
      }
    }
  }

  /** The plug-in's own object of the type (e.g. a service or a handler), as the injector holds it. */
  public <T> T getInstance(Class<T> type) {
    return injector.getInstance(type);
  }

  public void start() throws MuleException {
    for (MuleAgentService service : services) {
      if (service instanceof Startable) {
        ((Startable) service).start();
      }
    }
  }

  public void stop() throws MuleException {
    for (MuleAgentService service : services) {
      if (service instanceof Stoppable) {
        ((Stoppable) service).stop();
      }
    }
  }

  /** Switches the services on or off. */
  public void enable(boolean state) throws AgentEnableOperationException {
    for (MuleAgentService service : services) {
      if (service instanceof Switcher) {
        ((Switcher) service).enable(state);
      }
    }
  }

  /** Hands the message to each handler bound for its type; true when one of them handled it. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public boolean deliver(Object message) {
    boolean handled = false;
    for (Binding<?> binding : injector.getAllBindings().values()) {
      Type type = binding.getKey().getTypeLiteral().getType();
      if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == InternalMessageHandler.class) {
        Class<?> messageType = TypeLiteral.get(((ParameterizedType) type).getActualTypeArguments()[0]).getRawType();
        if (messageType.isInstance(message)) {
          handled |= ((InternalMessageHandler) binding.getProvider().get()).handle(message);
        }
      }
    }
    return handled;
  }

  private static void configure(Object target, Map<String, ?> values) {
    try {
      Set<String> called = new HashSet<>();
      for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
        for (Field field : c.getDeclaredFields()) {
          Configurable configurable = field.getAnnotation(Configurable.class);
          if (configurable != null) {
            field.setAccessible(true);
            if (values.containsKey(field.getName())) {
              field.set(target, values.get(field.getName()));
            } else if (!configurable.method().isEmpty()) {
              field.set(target, findMethod(target.getClass(), configurable.method()).invoke(target));
            } else if (!configurable.value().isEmpty()) {
              field.set(target, convert(configurable.value(), field.getType()));
            }
          }
        }
      }
      for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
        for (Method method : c.getDeclaredMethods()) {
          if (method.isAnnotationPresent(PostConfigure.class) && called.add(method.getName())) {
            method.setAccessible(true);
            method.invoke(target);
          }
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot configure " + target.getClass().getName(), e);
    }
  }

  private static Method findMethod(Class<?> type, String name) throws NoSuchMethodException {
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      for (Method method : c.getDeclaredMethods()) {
        if (method.getName().equals(name) && method.getParameterCount() == 0) {
          method.setAccessible(true);
          return method;
        }
      }
    }
    throw new NoSuchMethodException(type.getName() + "." + name + "()");
  }

  private static Object convert(String value, Class<?> type) {
    if (type == boolean.class || type == Boolean.class) {
      return Boolean.valueOf(value);
    } else if (type == int.class || type == Integer.class) {
      return Integer.valueOf(value);
    } else if (type == long.class || type == Long.class) {
      return Long.valueOf(value);
    }
    return value;
  }
}
