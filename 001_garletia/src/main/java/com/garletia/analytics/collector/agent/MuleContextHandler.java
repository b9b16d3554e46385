/*
 * Singleton handler that watches Mule context notifications and raises the shared Configuration's
 * shutdown-requested flag when the context starts stopping.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.analytics.collector.config.Configuration;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.core.api.context.notification.MuleContextNotification;

@Named("mule.agent.analytics.mulecontext")
@Singleton
public class MuleContextHandler extends AbstractMessageHandler
    implements InternalMessageHandler<MuleContextNotification> {

  private static final Logger LOGGER = LogManager.getLogger(MuleContextHandler.class);

  @Inject private Configuration configuration;

  @Override
  public boolean handle(MuleContextNotification notification) {
    // Nothing is handled while the handler is disabled or the notification is null, and the method
    // returns false.
    if (isEnabled() && notification != null) {
      LOGGER.debug("Handling MuleContextNotification: {}", notification);
      // Only CONTEXT_STOPPING is acted on and returns true; every other action falls through to
      // false.
      if (notification.getAction().getActionId() == MuleContextNotification.CONTEXT_STOPPING) {
        LOGGER.info("Mule context stopping, setting shutdown requested");
        configuration.setShutdownRequested(true);
        return true;
      }
    }
    return false;
  }
}
