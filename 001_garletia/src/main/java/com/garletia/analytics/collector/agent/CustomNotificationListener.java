/*
 * Passes runtime custom notifications to the custom metric handler. Only notifications whose
 * action id equals the handler's custom-metric id are handled, and their source object is logged
 * as a metric under the app id given at construction.
 */
package com.garletia.analytics.collector.agent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.api.notification.CustomNotification;

public class CustomNotificationListener implements org.mule.runtime.api.notification.CustomNotificationListener<CustomNotification> {

  private static final Logger LOGGER = LogManager.getLogger(CustomNotificationListener.class);
  private CustomMetricHandler customMetricHandler;
  private String appId;

  public CustomNotificationListener(CustomMetricHandler customMetricHandler, String appId) {
    this.customMetricHandler = customMetricHandler;
    this.appId = appId;
  }

  @Override
  public void onNotification(CustomNotification notification) {
    LOGGER.debug("CustomNotification: {}", notification);
    int action = notification.getAction().getActionId();
    // Notifications with any other action id are ignored.
    if (action == CustomMetricHandler.CUSTOM_METRIC_NOTIFICATION_ID) {
      Object metric = notification.getSource();
      // A false result only produces a debug line; nothing is thrown or retried, so the metric is
      // dropped.
      if (!customMetricHandler.logMetric(metric, appId)) {
        LOGGER.debug("Custom metric cannot be logged");
      }
    }
  }
}
