/*
 * Singleton agent service that, while running, collects metrics on a background Timer. Start
 * schedules a MetricCollectorTask to run first after INITIAL_DELAY_IN_MS, then every interval
 * milliseconds. Stop cancels the timer and drops it, so the next start builds a new one.
 */
package com.garletia.dias.agent.service;

import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.ConfigurableAgentService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Named("mule.agent.monitoring.metric.collector.service")
@Singleton
public class MetricCollectorService extends ConfigurableAgentService {

    private static final Logger LOGGER = LogManager
            .getLogger(MetricCollectorService.class);

    /*
     * Period in milliseconds between metric collection runs
     */
    @Configurable
    private long interval = 15000;

    /*
     * Wait until some metrics are collected
     */
    private static final Integer INITIAL_DELAY_IN_MS = 10000;

    /**
     * Internal handler implementation
     */
    @Inject
    private List<InternalMessageHandler> messageHandlerList;

    private Timer timer;

    @Override
    public List<InternalMessageHandler> getInternalHandlers() {
        // Returns a fresh list so callers cannot change the injected handler list.
        return new ArrayList<>(messageHandlerList);
    }

    @Override
    protected void doStart() {

        LOGGER.info("Starting Metric Collector Service");
        // A cancelled Timer rejects new tasks, and doStop nulls the field, so a restart always
        // schedules on a new timer here.
        if (timer == null) {
            timer = new Timer();
        }

        final TimerTask task = new MetricCollectorTask();
        // With the defaults, runs fall at 10000 ms, 25000 ms, 40000 ms and so on. At fixed rate, a
        // late run is followed by quicker ones to catch up. A non-positive interval makes Timer
        // throw IllegalArgumentException.
        timer.scheduleAtFixedRate(task, INITIAL_DELAY_IN_MS.intValue(), interval);
    }

    @Override
    protected void doStop() {
        LOGGER.info("Stopping Metric Collector Service");
        // Cancelling lets a run already in progress finish but discards all future runs.
        timer.cancel();
        timer = null;
    }

}
