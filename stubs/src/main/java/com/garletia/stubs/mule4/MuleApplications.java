// Host harness: builds a Mule 4 application the way the runtime has it deployed (stand-in for the runtime's deployer).
package com.garletia.stubs.mule4;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.notification.Notification;
import org.mule.runtime.api.notification.NotificationListenerRegistry;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.management.stats.AllStatistics;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.deployment.model.api.application.ApplicationPolicyManager;
import org.mule.runtime.module.artifact.api.classloader.RegionClassLoader;

/**
 * A deployed Mule 4 application as the runtime has it: a registry holding the notification listener registry,
 * the application's statistics (found by type too), the context "_muleContext" with the same statistics and, when
 * the HTTP service provides them, the two fixed-header maps of the HTTP requester; a policy manager; a region class
 * loader.
 */
public final class MuleApplications {

  public static final String HEADERS_REGISTRY = "http.request.fixedHeadersRegistry";
  public static final String HEADERS_PER_APP_REGISTRY = "http.request.fixedHeadersPerAppRegistry";
  private static final String APPLICATION_LOG_APPENDER = "application-log";

  private MuleApplications() {}

  public static Application create(String name, boolean headerMaps) {
    Registry registry = new Registry();
    registry.registerObject("_muleNotificationListenerRegistry", new NotificationListenerRegistry());
    AllStatistics statistics = new AllStatistics();
    registry.registerObject("_muleStatistics", statistics);
    registry.registerObject("_muleContext", new MuleContext(statistics));
    if (headerMaps) {
      registry.registerObject(HEADERS_REGISTRY, new HashMap<String, List<String>>());
      registry.registerObject(HEADERS_PER_APP_REGISTRY, new HashMap<String, Map<String, List<String>>>());
    }
    return new Application(name, registry, new ApplicationPolicyManager(),
        new RegionClassLoader(MuleApplications.class.getClassLoader()));
  }

  /** Fires the notification in the application: each listener registered for its type gets it. */
  public static void fire(Application app, Notification notification) {
    app.getRegistry().lookupByType(NotificationListenerRegistry.class).get().fireNotification(notification);
  }

  public static AllStatistics statistics(Application app) {
    return app.getRegistry().<MuleContext>lookupByName("_muleContext").get().getStatistics();
  }

  /**
   * Makes the application log to the file: a file appender in the logging context of the application's class loader
   * (outside the runtime that is log4j's current context, shared: the last application given a file keeps it).
   */
  public static void logTo(Application app, Path file) {
    LoggerContext context = (LoggerContext) LogManager.getContext(app.getRegionClassLoader(), true);
    Configuration configuration = context.getConfiguration();
    Appender previous = configuration.getAppenders().remove(APPLICATION_LOG_APPENDER);
    if (previous != null) {
      previous.stop();
    }
    FileAppender appender = FileAppender.newBuilder().withFileName(file.toString())
        .setName(APPLICATION_LOG_APPENDER).setConfiguration(configuration).build();
    appender.start();
    configuration.addAppender(appender);
  }
}
