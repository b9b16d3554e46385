/*
 * Base for message handlers that can be switched on and off and that write metrics through
 * injected log writers. The enabled flag, true by default, seeds a switch created after
 * configuration. A handler counts as enabled only while that switch is on and the shared
 * Configuration is both enabled and running.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.PostConfigure;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.services.OnOffSwitch;
import com.garletia.agent.services.Switcher;
import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.log.MetricLogWriter;
import com.garletia.analytics.collector.log.MetricV2LogWriter;
import com.garletia.analytics.collector.util.Tuple;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

public abstract class AbstractMessageHandler implements Switcher {

  @Configurable("true")
  protected boolean enabled;
  @Nullable
  private OnOffSwitch enabledSwitch;

  @Inject
  protected Configuration configuration;

  @Inject
  protected MetricLogWriter output;

  @Inject
  protected MetricV2LogWriter v2LogWriter;

  @Override
  public void enable(boolean state) throws AgentEnableOperationException {
    if (enabledSwitch != null) {
      enabledSwitch.switchTo(state);
    }
  }

  @PostConfigure
  public void postConfigurable() {
    // An existing switch is kept, so a second post-configure call does not replace its state.
    if (enabledSwitch == null) {
      enabledSwitch = OnOffSwitch.newNullSwitch(enabled);
    }
  }

  public boolean isEnabled() {
    return enabledSwitch != null && enabledSwitch.isEnabled() && configuration.isEnabled() && configuration.isRunning();
  }

  /**
   * Tags come in the fixed order org, env, cluster, worker, server, and each is added only when
   * its value is non-null, so an unset identifier leaves its tag out.
   */
  List<Tuple<String, String>> createBaseTags() {
    List<Tuple<String, String>> tags = new ArrayList<>();
    String orgId = configuration.getOrgId();
    if (orgId != null) {
      tags.add(Tuple.tuple("org_id", orgId));
    }
    String envId = configuration.getEnvId();
    if (envId != null) {
      tags.add(Tuple.tuple("env_id", envId));
    }
    String clusterId = configuration.getClusterId();
    if (clusterId != null) {
      tags.add(Tuple.tuple("cluster_id", clusterId));
    }
    String runtimeId = configuration.getRuntimeId();
    if (runtimeId != null) {
      tags.add(Tuple.tuple("worker_id", runtimeId));
    }
    String serverId = configuration.getServerId();
    if (serverId != null) {
      tags.add(Tuple.tuple("server_id", serverId));
    }

    return tags;
  }
}
