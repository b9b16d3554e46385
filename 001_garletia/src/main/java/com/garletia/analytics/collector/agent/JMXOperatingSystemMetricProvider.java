/*
 * Samples numeric attributes of the platform OperatingSystem MBean and turns each into its own
 * MetricRecord under the measure "operatingsystem", carrying the caller's tags. The public
 * getMetrics passes the fixed OS_METRICS table to a package-private overload, which looks up each
 * attribute through tryGetAttribute. The shared enabled flag stops collection for good after a
 * call that yields nothing or throws, so later calls return an empty list without touching JMX.
 */
package com.garletia.analytics.collector.agent;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.garletia.analytics.collector.log.MetricRecord;
import com.garletia.analytics.collector.util.Tuple;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JMXOperatingSystemMetricProvider implements MetricProvider {
  private static final Logger LOGGER = LogManager.getLogger(JMXMetricHandler.class);
  private static final String MEASURE = "operatingsystem";

  /**
   * Keys are MBean attribute names and values are the field names written into records; for
   * example SystemCpuLoad reading 0.25 becomes the pair ("system_cpu_load", "0.25").
   */
  @VisibleForTesting
  static final ImmutableMap<String, String> OS_METRICS =
      ImmutableMap.<String, String>builder()
          .put("CommittedVirtualMemorySize", "commited_virtual_memory_size")
          .put("TotalSwapSpaceSize", "total_swap_space_size")
          .put("FreeSwapSpaceSize", "free_swap_space_size")
          .put("ProcessCpuTime", "process_cpu_time")
          .put("FreePhysicalMemorySize", "free_physical_memory_size")
          .put("SystemCpuLoad", "system_cpu_load")
          .build();

  // cleared once the MBean yields no metrics or fails; no metrics are collected afterwards
  volatile boolean enabled = true;

  @Override
  public Collection<MetricRecord> getMetrics(List<Tuple<String, String>> tags) {
    return getMetrics(tags, OS_METRICS);
  }

  @VisibleForTesting
  Collection<MetricRecord> getMetrics(
      List<Tuple<String, String>> tags, Map<String, String> osMetrics) {
    // Declared outside the try so that records gathered before an exception are still returned
    // from that call.
    List<MetricRecord> metrics = new ArrayList<>();
    if (enabled) {
      try {
        ObjectName operatingSystem = new ObjectName("java.lang", "type", "OperatingSystem");
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        for (Map.Entry<String, String> osMetric : osMetrics.entrySet()) {
          Object attribute =
              tryGetAttribute(mBeanServer, operatingSystem, osMetric.getKey());
          // Absent attributes come back as null and fail this test, as do non-numeric ones, so
          // both are skipped rather than recorded.
          if (attribute instanceof Number) {
            Tuple<String, String> tuple =
                Tuple.tuple(osMetric.getValue(), attribute.toString());
            metrics.add(MetricRecord.create(MEASURE, tags, Collections.singletonList(tuple)));
          }
        }
        // If none of the listed attributes was numeric, collection is switched off for all later
        // calls.
        if (metrics.isEmpty()) {
          enabled = false;
        }
      } catch (Exception e) {
        LOGGER.error("Exception for OperatingSystem MBean", e);
        enabled = false;
      }
    }

    return metrics;
  }

  @Nullable
  static Object tryGetAttribute(
      MBeanServer mBeanServer, ObjectName operatingSystem, String key)
      throws MBeanException, InstanceNotFoundException, ReflectionException {
    try {
      // Only a missing attribute becomes null; other JMX exceptions propagate to getMetrics, which
      // logs them and disables the provider.
      return mBeanServer.getAttribute(operatingSystem, key);
    } catch (AttributeNotFoundException e) {
      LOGGER.debug("Attribute not found in OperatingSystem MBean: " + key);
      return null;
    }
  }
}
