/*
 * Hooks analytics collection into the Mule runtime's application lifecycle. In onCollectorStart it
 * picks the AppStatsHandler and MuleContextHandler out of the injected handlers. For each
 * application the DeploymentService lists that has a registry, it then registers four notification
 * listeners, a worker-hash header, app properties, stats extra fields and ABP/payload metric
 * collectors. onCollectorStop reverses the listener, stats and property work. A
 * CollectorDeploymentListener, attached when the deployment service is set, repeats the per-app
 * setup on each successful deployment and tears it down when undeployment starts. Listener
 * bookkeeping lives in four maps keyed by the overridden app id, all guarded by one lock.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.MuleAgentService;
import com.garletia.agent.services.application.properties.AgentApplicationPropertiesService;
import com.garletia.analytics.collector.abp.CorePricingStatsProvider;
import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.config.DeploymentType;
import com.garletia.analytics.collector.policy.PolicyUtils;
import com.garletia.analytics.collector.util.MuleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.notification.NotificationListenerRegistry;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.MuleManifest;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.deployment.model.api.application.ApplicationPolicyManager;
import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.api.DeploymentServiceAware;

/**
 * Mule Agent service that registers analytics collection listeners, header injection and
 * metrics collectors for the applications deployed in the runtime.
 */
@Named("mule.agent.analytics.collector")
@Singleton
public class CollectorAgentService extends CollectorAgentBase
    implements MuleAgentService, DeploymentServiceAware, Startable, Stoppable {

  /**
   * Registry key of a flat header map; putting the worker-hash header there is the second choice
   * in registerHeaderInjection.
   */
  protected static final String HEADERS_REGISTRY = "http.request.fixedHeadersRegistry";
  /**
   * Registry key of a map from app id to that app's header map; registerHeaderInjection tries it
   * first, before the flat map.
   */
  protected static final String HEADERS_PER_APP_REGISTRY = "http.request.fixedHeadersPerAppRegistry";

  /**
   * Defaults to an empty list, so the scan in onCollectorStart still works when nothing is
   * injected.
   */
  @Inject
  private List<InternalMessageHandler<?>> messageHandlerList = Collections.emptyList();

  @Inject
  private AgentApplicationPropertiesService agentApplicationPropertiesService;

  @Inject
  protected ApiMetadataExtractor apiMetadataExtractor;

  /**
   * Set only by onCollectorStart from the handler list; it stays null if no AppStatsHandler was
   * injected, and every use below null-checks it.
   */
  @Nullable
  private AppStatsHandler appStatsHandler;

  @Nullable
  private MuleContextHandler muleContextHandler;

  @Nullable
  private DeploymentService deploymentService;

  /**
   * Created once by setDeploymentService and reused when the service reference is replaced.
   */
  @Nullable
  private DeploymentListener deploymentListener;

  @Nullable
  private Thread shutdownListener;

  /**
   * The four maps record the listener instances registered per overridden app id, so registration
   * is idempotent and unregistration can find the exact instance to remove.
   */
  @GuardedBy("notificationListenersLock")
  private final Map<String, ConnectorNotificationListener> connectorListeners = new HashMap<>();
  @GuardedBy("notificationListenersLock")
  private final Map<String, ProcessorNotificationListener> processorListeners = new HashMap<>();
  @GuardedBy("notificationListenersLock")
  private final Map<String, HttpExtensionNotificationListener> extensionListeners = new HashMap<>();
  @GuardedBy("notificationListenersLock")
  private final Map<String, CustomNotificationListener> customListeners = new HashMap<>();
  /**
   * Monitor for the four listener maps; it is held across both the map check and the registry
   * call, so two callers cannot register the same kind of listener twice for one app.
   */
  private final Object notificationListenersLock = new Object();

  @Override
  public void start() {
    // Delegates startup to the base class, passing the value 4 through unchanged.
    startCollector(4);
  }

  @Override
  protected void onCollectorStart() {
    // The scan stops at the first AppStatsHandler, so a MuleContextHandler listed after it is
    // never picked up; if several MuleContextHandlers come before it, the last one wins.
    for (InternalMessageHandler<?> handler : messageHandlerList) {
      if (handler instanceof AppStatsHandler) {
        appStatsHandler = (AppStatsHandler) handler;
        break;
      } else if (handler instanceof MuleContextHandler) {
        muleContextHandler = (MuleContextHandler) handler;
      }
    }

    // Runs after the handler scan because registerListenersForAllApps calls
    // provideAppStatsExtraFields, which reads appStatsHandler.
    registerListenersForAllApps();
  }

  @Override
  protected void onCollectorPreStart() {
    // Covers the applications already deployed; later deployments get their collectors from
    // CollectorDeploymentListener.onDeploymentSuccess.
    registerAbpMetricsCollectorsForAllApps();
  }

  @Override
  public void stop() {
    stopCollector();
  }

  @Override
  protected void onCollectorStop() {
    unregisterListenersForAllApps();
  }

  @Override
  @Nullable
  protected Properties getAgentAppProps(String overrideAppId) {
    // Yields null instead of failing when the properties service was not injected.
    if (agentApplicationPropertiesService != null) {
      return agentApplicationPropertiesService.getPropertiesForApplication(overrideAppId);
    }
    return null;
  }

  @Override
  public void setDeploymentService(@Nullable DeploymentService deploymentService) {
    // Only a changed reference does anything, so passing the same service again does not add the
    // listener a second time. Passing null stores null and keeps the existing listener object for
    // later use.
    if (this.deploymentService != deploymentService) {
      this.deploymentService = deploymentService;
      // initialize listener once
      if (deploymentListener == null) {
        deploymentListener = new CollectorDeploymentListener();
      }

      if (this.deploymentService != null) {
        this.deploymentService.addDeploymentListener(deploymentListener);
      }
    }
  }

  /**
   * Returns a new ArrayList, so callers can modify the result without touching the injected list.
   */
  public List<InternalMessageHandler> getInternalHandlers() {
    return new ArrayList<>(messageHandlerList);
  }

  /**
   * Looks up the app's NotificationListenerRegistry and, if it is present, registers any of the
   * four listener kinds not yet recorded for the app's override id.
   */
  private void registerListeners(String appId, Registry registry) {
    MuleUtils.registryLookupByType(appId, registry, NotificationListenerRegistry.class).ifPresent(
        notificationsRegistry -> {
          try {

            // Listeners are keyed and built on the override id, while the raw appId is still
            // passed to ConnectorNotificationListener and used in the error log.
            String overrideAppId = configuration.overrideAppId(appId);
            LOGGER.info("Registering listeners for application {}", overrideAppId);
            // A null override id means nothing is registered for this app; the log line above has
            // already run and prints null.
            if (overrideAppId == null) {
              return;
            }

            synchronized (notificationListenersLock) {
              // Each kind is checked on its own, so a call after a partial failure adds only the
              // missing listeners and a repeated call adds none.
              if (!connectorListeners.containsKey(overrideAppId)) {
                ConnectorNotificationListener connectorListener =
                    new ConnectorNotificationListener(
                        pipelineRegistry,
                        overrideAppId,
                        appId,
                        registry,
                        new RamlBasedEndpointTemplateSupplier(overrideAppId, registry));

                // The listener is registered before the map put, so if registerListener throws,
                // the map keeps no entry for it and the catch below logs the failure.
                notificationsRegistry.registerListener(connectorListener);
                connectorListeners.put(overrideAppId, connectorListener);
              }

              if (!processorListeners.containsKey(overrideAppId)) {
                ProcessorNotificationListener processorListener =
                    new ProcessorNotificationListener(
                        pipelineRegistry, logWriter, overrideAppId);

                notificationsRegistry.registerListener(processorListener);
                processorListeners.put(overrideAppId, processorListener);
              }

              if (!extensionListeners.containsKey(overrideAppId)) {
                HttpExtensionNotificationListener extensionListener =
                    new HttpExtensionNotificationListener(
                        pipelineRegistry,
                        logWriter,
                        overrideAppId);

                notificationsRegistry.registerListener(extensionListener);
                extensionListeners.put(overrideAppId, extensionListener);
              }

              if (!customListeners.containsKey(overrideAppId)) {
                CustomNotificationListener customListener =
                    new CustomNotificationListener(
                        customMetricHandler,
                        overrideAppId);

                notificationsRegistry.registerListener(customListener);
                customListeners.put(overrideAppId, customListener);
              }

            }
          } catch (Exception e) {
            // Failures are logged and swallowed, so one app cannot stop registration for the apps
            // after it in registerListenersForAllApps.
            LOGGER.error("Could not register listeners for application " + appId, e);
          }
        }
    );
  }

  void registerListenersForAllApps() {
    if (deploymentService != null) {
      for (Application app : deploymentService.getApplications()) {
        String appName = app.getArtifactName();
        // The app is marked deployed even when its registry is null and none of the per-app setup
        // below runs.
        configuration.setAppDeployed(appName);

        Registry registry = app.getRegistry();
        if (registry != null) {
          registerListeners(appName, registry);

          registerHeaderInjection(appName, app, registry);
          loadAppSpecificProperties(appName, MuleUtils.lookupStringProperties(appName, registry));

          provideAppStatsExtraFields(appName, registry);
        }

        // The log config is generated from the app's region class loader whether or not the
        // registry was found.
        MuleUtils.getAppRegionClassLoader(app).ifPresent(
            classLoader -> agentConfigurator.generateAppLogConfigFile(appName, classLoader));
      }
    }
  }

  private void unregisterListeners(final String appId, Registry registry) {
    MuleUtils.registryLookupByType(appId, registry, NotificationListenerRegistry.class)
        .ifPresent(notificationsRegistry -> {
          // Uses the same override mapping as registration so the map keys match; a null id skips
          // removal entirely.
          String overrideAppId = configuration.overrideAppId(appId);
          if (overrideAppId != null) {
            LOGGER.info("Un-registering listeners for application {}", overrideAppId);

            synchronized (notificationListenersLock) {
              // Each entry is removed from its map before being unregistered, so a later
              // registerListeners call creates fresh instances.
              final ProcessorNotificationListener processorListener =
                  processorListeners.remove(overrideAppId);
              if (processorListener != null) {
                notificationsRegistry.unregisterListener(processorListener);
              }

              final ConnectorNotificationListener connectorListener =
                  connectorListeners.remove(overrideAppId);
              if (connectorListener != null) {
                notificationsRegistry.unregisterListener(connectorListener);
              }

              final HttpExtensionNotificationListener extensionListener =
                  extensionListeners.remove(overrideAppId);
              if (extensionListener != null) {
                notificationsRegistry.unregisterListener(extensionListener);
              }

              final CustomNotificationListener customListener =
                  customListeners.remove(overrideAppId);
              if (customListener != null) {
                notificationsRegistry.unregisterListener(customListener);
              }
            }

          }
        });
  }

  void unregisterListenersForAllApps() {
    if (deploymentService != null) {
      for (Application app : deploymentService.getApplications()) {
        String appName = app.getArtifactName();
        Registry registry = app.getRegistry();
        if (registry != null) {
          unregisterListeners(appName, registry);
        }

        // appStatsHandler is cleared by the raw artifact name here, while the properties below are
        // removed by the override id.
        if (appStatsHandler != null) {
          appStatsHandler.unregisterApp(appName);
        }

        configuration.removeAppSpecificProperties(configuration.overrideAppId(appName));
      }
    }
  }

  void registerHeaderInjection(String appName, Application app, Registry registry) {
    // Explicit disabling short-circuits all three injection tiers, including the policy fallback.
    if (!configuration.isHeaderInjectionEnabled()) {
      LOGGER.info("Header injection explicitly disabled for app: {}", appName);
      return;
    }
    appName = configuration.overrideAppId(appName);
    if (appName == null) {
      return;
    }
    // Every tier needs a non-null worker hash; without one, none is tried.
    String workerHash = configuration.generateWorkerHash(appName);
    if (workerHash == null) {
      return;
    }
    //try to lookup app-specific header map
    try {
      // Tier 1, the per-app map. Example: for app id a and a per-app map without that key,
      // computeIfAbsent adds a mapped to an empty map, then the worker header is set to a
      // one-element list holding the hash, replacing any earlier value.
      Optional<HashMap<String, Map<String, List<String>>>> headersPerApp =
              registry.lookupByName(HEADERS_PER_APP_REGISTRY);
      if (headersPerApp.isPresent()) {
        Map<String, Map<String, List<String>>> perAppMap = headersPerApp.get();
        Map<String, List<String>> appHeaders = perAppMap
                .computeIfAbsent(appName, k -> new HashMap<>());
        appHeaders.put(Configuration.HTTP_APP_WORKER_HEADER, Collections.singletonList(workerHash));
        LOGGER.info("Fast header injection (per-app registry) enabled for app: {}", appName);
        return;
      }
    } catch (Exception e) {
      // Any lookup or cast failure is only logged, and control falls through to the flat map.
      LOGGER.warn("Unexpected exception", e);
    }
    //if app-specific lookup failed, try to lookup global registry
    try {
      // Tier 2, a header map with no app key; the put overwrites any previous value stored under
      // the worker header name.
      Optional<HashMap<String, List<String>>> headers = registry.lookupByName(HEADERS_REGISTRY);
      if (headers.isPresent()) {
        headers.get().put(Configuration.HTTP_APP_WORKER_HEADER, Collections.singletonList(workerHash));
        LOGGER.info("Fast header injection enabled for app: {}", appName);
        return;
      }
    } catch (Exception e) {
      LOGGER.warn("Unexpected exception", e);
    }

    //if app-specific and global headers map lookups failed, register app-specific policy
    if (configuration.getDeploymentType() != DeploymentType.CLOUDHUB
            && configuration.isHeaderInjectionPropertySet() && configuration.isHeaderInjectionEnabled()) {
      // Reached only when neither map was found. The policy fallback is used outside CloudHub and
      // only when the header-injection property was set explicitly; otherwise the else branch logs
      // injection as implicitly disabled.
      try {
        ApplicationPolicyManager policyManager = app.getPolicyManager();
        // A failure here is only logged as a warning and does not interrupt the rest of the
        // deployment handling.
        PolicyUtils.registerHeaderInjectionPolicy(policyManager, workerHash);
        LOGGER.info("Policy-based header injection enabled for app: {}", appName);
      } catch (Exception e) {
        LOGGER.warn("Failed to register http-header-injection policy for app: " + appName
            + ". This may affect Anypoint Visualization functionality", e);
      }
    } else {
      LOGGER.info("Header injection implicitly disabled for app: {}", appName);
    }
  }

  private void provideAppStatsExtraFields(String appName, Registry registry) {
    // Skipped when no AppStatsHandler was found at start; the API ids come from this app's
    // registry and are stored under the override id.
    if (appStatsHandler != null) {
      appStatsHandler.addApiIds(configuration.overrideAppId(appName),
          apiMetadataExtractor.getApiIds(registry));
      appStatsHandler.setMuleVersion(MuleManifest.getProductVersion());
    }
  }

  private void registerAbpMetricsCollectors(String appName, Registry registry) {

    // The app's MuleContext, looked up by name, backs both the ABP and the core-pricing providers.
    Optional<MuleContext> mc = MuleUtils.registryLookupByName(appName, registry, "_muleContext");
    if (mc.isPresent()) {
      MuleStatsProviderImpl muleStatsProvider = new MuleStatsProviderImpl(mc.get());
      registerAbpMetricsCollectors(appName, muleStatsProvider);

      CorePricingStatsProvider corePricingStatsProvider = new CorePricingStatsProviderImpl(
          mc.get(), configuration);
      registerCorePricingMetricsCollectors(appName, corePricingStatsProvider);
    } else {
      LOGGER.error("Cannot enable collection of ABP metrics due to missing MuleContext");
    }

    // PayloadStats metrics are handled independently of the ABP collectors above.
    String appId = configuration.overrideAppId(appName);
    // Payload stats need both the context and a non-null override id; otherwise only an info
    // message is logged.
    if (mc.isPresent() && appId != null) {
      String sessionId = configuration.getAbpSessionId();
      if (configuration.isPayloadMetricEnabled()) {
        // An existing pipeline for this id is left running, so repeated calls for the same app
        // start at most one.
        if (pipelineRegistry.isPayloadStatsMetricPipelinePresent(appId)) {
          LOGGER.info("PayloadStats metrics are already enabled for app: {}", appId);
        } else {
          PayloadStatsCollector payloadStatsCollector =
              new PayloadStatsCollector(mc.get(), appId, sessionId,
                  configuration.getPayloadMetricWhitelist(),
                  configuration.getPayloadMetricBlacklist());
          // The pipeline starts only if the collector reports that payload stats were enabled, and
          // the v2 writer is initialized lazily on the first such start.
          if (payloadStatsCollector.enablePayloadStats()) {
            pipelineRegistry.startPayloadStatsMetricPipeline(appId, payloadStatsCollector);

            if (!v2LogWriter.isInitialized()) {
              v2LogWriter.init(configuration);
            }

            LOGGER.info("Start collecting PayloadStats metrics with frequency {} for app: {}",
                configuration.getPayloadMetricCollectionInterval(), appId);
          }
        }
      } else {
        // With payload metrics disabled, a collector is still built on the context so that
        // disablePayloadStats can run after any running pipeline is stopped.
        PayloadStatsCollector payloadStatsCollector =
            new PayloadStatsCollector(mc.get(), appId, sessionId,
                configuration.getPayloadMetricWhitelist(),
                configuration.getPayloadMetricBlacklist());
        if (pipelineRegistry.stopPayloadStatsMetricPipeline(appId)) {
          LOGGER.info("Stop PayloadStats metrics for app: {}", appId);
        }
        if (payloadStatsCollector.disablePayloadStats()) {
          LOGGER.info("Disable PayloadStats metrics for app: {}", appId);
        }
      }
    } else {
      LOGGER.info("Cannot enable collection of PayloadStats metrics due to missing MuleContext");
    }
  }

  /**
   * Apps whose registry is null are skipped.
   */
  void registerAbpMetricsCollectorsForAllApps() {
    if (deploymentService != null) {
      for (Application app : deploymentService.getApplications()) {
        String appName = app.getArtifactName();
        Registry registry = app.getRegistry();
        if (registry != null) {
          registerAbpMetricsCollectors(appName, registry);
        }
      }
    }
  }

  /**
   * Inner class, so it shares this service's configuration, lock and listener maps when deployment
   * events arrive.
   */
  private class CollectorDeploymentListener implements DeploymentListener {

    public void onDeploymentSuccess(String appName) {
      // Runs first on every successful deployment, before any per-app work.
      completeDelayedInitialization();

      if (deploymentService != null) {
        Application app = deploymentService.findApplication(appName);

        if (app != null) {
          Registry registry = app.getRegistry();
          if (registry != null) {
            // Runs regardless of configuration.isEnabled(), unlike the listener, header and
            // property setup below.
            registerAbpMetricsCollectors(appName, registry);

            if (configuration.isEnabled()) {
              configuration.setAppDeployed(appName);
              // Unregistering first matters on redeploy: the maps are keyed by override id, so a
              // listener left from the previous deployment would otherwise make registerListeners
              // skip creating one for the new registry.
              unregisterListeners(appName, registry);
              registerListeners(appName, registry);

              registerHeaderInjection(appName, app, registry);

              loadAppSpecificProperties(appName, MuleUtils.lookupStringProperties(appName, registry));

              provideAppStatsExtraFields(appName, registry);
            }
          } else {
            LOGGER.error("Missing Registry for application: " + appName);
          }

          MuleUtils.getAppRegionClassLoader(app).ifPresent(
              classLoader -> agentConfigurator.generateAppLogConfigFile(appName, classLoader));
        } else {
          LOGGER.error("Application not found: " + appName);
        }
      }
    }

    public void onUndeploymentStart(String appName) {
      // appId may be null when no override exists; it is passed on unchanged to the pipeline
      // registry, the custom metric handler and the properties removal.
      String appId = configuration.overrideAppId(appName);
      // Pipelines are removed before this app's listeners are unregistered.
      pipelineRegistry.unregister(appId);
      Application app = deploymentService != null ? deploymentService.findApplication(appName) : null;
      if (app != null && app.getRegistry() != null) {
        unregisterListeners(appName, app.getRegistry());
      }

      if (appStatsHandler != null) {
        appStatsHandler.unregisterApp(appName);
      }
      customMetricHandler.unregister(appId);
      agentConfigurator.deleteAppLogConfigFile(appName);

      configuration.removeAppSpecificProperties(appId);
      // The app's override-id properties are dropped before its raw name is marked undeployed.
      configuration.setAppUndeployed(appName);
    }

  }


}
