/*
 * Timer task that, on each run, builds a MetricRecord from every live InvocationMetrics instance
 * and logs its string form at info level, one line per instance.
 */
package com.garletia.dias.agent.service;

import com.garletia.dias.common.metric.InvocationMetrics;
import com.garletia.dias.common.metric.io.MetricRecord;

import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetricCollectorTask extends TimerTask {

    private static final Logger LOGGER = LogManager
            .getLogger(MetricCollectorTask.class);

    /**
     * Package-private, so only classes in this package, such as the collector service, can create
     * the task.
     */
    MetricCollectorTask() {
    }

    @Override
    public void run() {
        for (final InvocationMetrics metrics : InvocationMetrics.getInstances()) {

            final String lineProtocol = MetricRecord.create(metrics).toString();
            LOGGER.info(lineProtocol);
        }
    }

}
