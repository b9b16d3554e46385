/*
 * Supplies endpoint path templates derived from flow names ending in "api-config" in the app's
 * Mule statistics. The lookup and parsing happen on each get() call, and the list is empty when no
 * AllStatistics is registered.
 */
package com.garletia.analytics.collector.agent;

import com.google.common.base.Supplier;
import com.garletia.analytics.collector.util.MuleUtils;

import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.core.api.management.stats.AllStatistics;
import org.mule.runtime.core.api.management.stats.FlowConstructStatistics;

public class RamlBasedEndpointTemplateSupplier implements Supplier<List<String>> {
  
  private static String APIKIT_FLOW_SUFFIX = "api-config";
  
  private final String appId;
  private final Registry muleRegistry;

  public RamlBasedEndpointTemplateSupplier(String appId, Registry muleRegistry) {
    this.appId = appId;
    this.muleRegistry = muleRegistry;
  }

  @Override
  public List<String> get() {
    List<String> result = new ArrayList<String>();
    MuleUtils.registryLookupByType(appId, muleRegistry, AllStatistics.class)
      .ifPresent(allStats -> {
          for (FlowConstructStatistics flowStats: allStats.getServiceStatistics()) {
            String flowName = flowStats.getName();
            if (flowName.endsWith(APIKIT_FLOW_SUFFIX)) {
              int firstColonPos = flowName.indexOf(":");
              int lastColonPos = flowName.lastIndexOf(":");
              // A name with a single colon has firstColonPos equal to lastColonPos and is skipped.
              if (firstColonPos > 0 && lastColonPos > 0 && firstColonPos != lastColonPos) {
                String template = flowName.substring(firstColonPos + 1, lastColonPos);
                template = template.replace('(', '{');
                template = template.replace(')', '}');
                template = template.replace('\\', '/');
                result.add(template);
              }
            }
          }
    });  
    return result;
  }
}
