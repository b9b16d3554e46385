package com.garletia.analytics.collector.agent;

import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.metrics.Metrics;
import com.garletia.analytics.collector.metrics.PipelineRegistry;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventPipeline;
import com.garletia.analytics.collector.pipeline.Fact;
import com.garletia.analytics.collector.pipeline.FactMeta;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;

/**
 * Builds custom metric facts and caches one FactMeta per app and metric name. The first metric
 * seen under a name fixes its dimensions and facts until the app is unregistered.
 */
@Singleton
public class CustomMetricHandler {

  /** Notification will be applied using this id. */
  public static final int CUSTOM_METRIC_NOTIFICATION_ID = 703591261;

  // Custom metrics JSON keys
  public static final String KEY_METRIC_NAME = "metric_name";
  public static final String KEY_DIMENSIONS = "dimensions";
  public static final String KEY_FACTS = "facts";

  // Custom metric dimension keys
  public static final String KEY_DIM_VALUE = "value";
  public static final String KEY_DIM_COLLAPSIBLE = "collapsible";

  // Dependencies
  @Inject private PipelineRegistry pipelineRegistry;
  @Inject private Configuration configuration;

  /**
   * A map associating a metric name to a FactMeta object. This is used to keep track of which
   * metrics were registered with which dimensions and facts. The key is the app id and the value
   * is a map of metric name to FactMeta.
   */
  @GuardedBy("factMetaCacheLock")
  private Map<String, Map<String, FactMeta>> factMetaCache = new HashMap<>();

  private final Object factMetaCacheLock = new Object();

  // Static helpers
  @Nullable
  static String getMetricName(Map<?, ?> metric) {
    Object obj = metric.get(KEY_METRIC_NAME);
    if (obj instanceof String) {
      return (String) obj;
    } else {
      return null;
    }
  }

  /**
   * Only String keys with Map values count. A dimension is retaining only when collapsible is the
   * Boolean false; a missing or any other value makes it collapsible, e.g. {"region":
   * {"collapsible": "false"}} is collapsible.
   */
  static void addDimensions(FactMeta.Builder builder, Map<?, ?> metric) {
    Object obj = metric.get(KEY_DIMENSIONS);
    if (obj instanceof Map) {
      Map<?, ?> dimensions = (Map<?, ?>) obj;
      for (Map.Entry<?, ?> e : dimensions.entrySet()) {
        if (!(e.getKey() instanceof String) || !(e.getValue() instanceof Map)) {
          continue;
        }
        String dimensionName = (String) e.getKey();

        Map<?, ?> dim = (Map<?, ?>) e.getValue();
        obj = dim.get(KEY_DIM_COLLAPSIBLE);
        if (obj instanceof Boolean && !(Boolean) obj) {
          builder.addRetainingDimension(dimensionName);
        } else {
          builder.addCollapsibleDimension(dimensionName);
        }
      }
    }
  }

  /**
   * Any Number value registers its name as a double metric, whatever its boxed type.
   */
  static void addFacts(FactMeta.Builder builder, Map<?, ?> metric) {
    Object obj = metric.get(KEY_FACTS);
    if (obj instanceof Map) {
      Map<?, ?> facts = (Map<?, ?>) obj;
      for (Map.Entry<?, ?> e : facts.entrySet()) {
        if (!(e.getKey() instanceof String) || !(e.getValue() instanceof Number)) {
          continue;
        }
        String factName = (String) e.getKey();
        builder.addDoubleMetric(factName);
      }
    }
  }

  /**
   * Later calls reuse the cached meta even if their dimensions or facts differ. A null metric name
   * is a valid HashMap key, so nameless metrics share one entry per app.
   */
  private FactMeta resolveFactMeta(Map<?, ?> metric, String appId) {
    synchronized (factMetaCacheLock) {
      Map<String, FactMeta> appMap = factMetaCache.get(appId);
      if (appMap == null) {
        appMap = new HashMap<>();
        factMetaCache.put(appId, appMap);
      }

      String metricName = getMetricName(metric);
      FactMeta factMeta = appMap.get(metricName);
      if (factMeta == null) {
        FactMeta.Builder builder = Metrics.customMetricsBaseBuilder("custom_metric");
        builder.addCollapsibleDimension(KEY_METRIC_NAME);
        addDimensions(builder, metric);
        addFacts(builder, metric);
        factMeta = builder.build();
        appMap.put(metricName, factMeta);
        factMetaCache.put(appId, appMap);
      }
      return factMeta;
    }
  }

  /**
   * Names absent from values or not mapped to a Map are skipped. A missing value is stored as the
   * string "null".
   */
  static void setDimensions(Fact fact, Collection<String> names, Map<?, ?> values) {
    Object obj;
    for (String name : names) {
      obj = values.get(name);
      if (!(obj instanceof Map)) {
        continue;
      }
      Map<?, ?> map = (Map<?, ?>) obj;
      obj = map.get(KEY_DIM_VALUE);
      fact.setDimension(name, String.valueOf(obj));
    }
  }

  /**
   * Returns false as soon as a registered fact is missing or not a Number, which discards the
   * whole fact. Every numeric type is stored as a double, e.g. Long 3 becomes 3.0.
   */
  static boolean setFacts(Fact fact, Collection<String> names, Map<?, ?> values) {
    for (String name : names) {
      Object value = values.get(name);
      if (value instanceof Integer) {
        fact.setDoubleMetric(name, ((Integer) value).doubleValue());
      } else if (value instanceof Long) {
        fact.setDoubleMetric(name, ((Long) value).doubleValue());
      } else if (value instanceof Float) {
        fact.setDoubleMetric(name, ((Float) value).doubleValue());
      } else if (value instanceof Double) {
        fact.setDoubleMetric(name, (Double) value);
      } else if (value instanceof Number) {
        fact.setDoubleMetric(name, ((Number) value).doubleValue());
      } else {
        return false;
      }
    }
    return true;
  }

  @Nullable
  Fact createMetricFact(Map<?, ?> metric, String appId) {
    FactMeta metricMeta = resolveFactMeta(metric, appId);
    Fact fact = new Fact();
    String metricName = getMetricName(metric);
    fact.setDimension(KEY_METRIC_NAME, metricName);
    fact.setDimension("app_id", appId);

    Object obj = metric.get(KEY_DIMENSIONS);
    if (obj instanceof Map) {
      Map<?, ?> dimValues = (Map<?, ?>) obj;
      setDimensions(fact, metricMeta.getCollapsibleDimensions(), dimValues);
      setDimensions(fact, metricMeta.getRetainingDimensions(), dimValues);
    }

    obj = metric.get(KEY_FACTS);
    if (obj instanceof Map) {
      Map<?, ?> factValues = (Map<?, ?>) obj;
      if (!setFacts(fact, metricMeta.getLongMetrics(), factValues)
          || !setFacts(fact, metricMeta.getDoubleMetrics(), factValues)) {
        return null;
      }
    }
    return fact;
  }

  /**
   * Submits the given custom metric's data to its pipeline. This method does nothing if custom
   * metric collection is not enabled.
   *
   * @param untypedMetric must be of type Map<String, Object>, otherwise will be ignored.
   * @param appId the id of the application creating this metric, used to separate metrics
   *     between applications.
   * @return true if the given metric has been processed (also when it is ignored because custom
   *     metrics are disabled) and false otherwise
   */
  public boolean logMetric(Object untypedMetric, String appId) {
    // Disabled collection counts as processed, so callers see true.
    if (!configuration.isCustomMetricEnabled()) {
      return true;
    }

    if (untypedMetric instanceof Map) {
      Map<?, ?> metric = (Map<?, ?>) untypedMetric;
      String metricName = getMetricName(metric);
      // This runs before the name check, so a nameless metric still creates a cache entry under a
      // null key.
      FactMeta metricMeta = resolveFactMeta(metric, appId);

      if (metricName != null && metricMeta != null) {
        EventPipeline<Fact> pipeline =
            pipelineRegistry.getCustomMetricPipeline(appId, metricName, metricMeta);
        if (pipeline != null) {
          Fact fact = createMetricFact(metric, appId);
          if (fact != null) {
            pipeline.submit(new Event<>(fact));
            return true;
          }
        }
      }
    }
    return false;
  }

  /** Deletes all registered fact metas from the cache for the given app id */
  public void unregister(String appId) {
    synchronized (factMetaCacheLock) {
      factMetaCache.remove(appId);
    }
  }
}
