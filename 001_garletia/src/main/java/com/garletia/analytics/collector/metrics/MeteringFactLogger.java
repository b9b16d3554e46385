/*
 * Turns the fact of each consumed event into one metering JSON line and hands it to the metering
 * log writer. consume reads a fixed set of long metrics and string dimensions. At the first
 * missing value (or, for strings, an empty one) it logs an error and writes nothing for that
 * event. The two flow counts are required and written only while no shutdown is requested; during
 * shutdown they are neither checked nor included. The billable flag comes from the configuration,
 * not from the fact.
 */
package com.garletia.analytics.collector.metrics;

import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.log.MeteringLogWriter;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventConsumer;
import com.garletia.analytics.collector.pipeline.Fact;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * MeteringFactLogger writes out metering logs.
 * This logger uses a subset of the fact fields, converts
 * them to metering schema and writes them out to the metering logs.
 */
public class MeteringFactLogger implements EventConsumer<Fact>
{
    private static final Logger LOGGER = LogManager.getLogger(MeteringFactLogger.class);

    private final MeteringLogWriter meteringLogWriter;
    /**
     * Queried on each consume call for the shutdown state and the billable flag.
     */
    private final Configuration configuration;

    public MeteringFactLogger(final MeteringLogWriter meteringLogWriter,
                              final Configuration configuration)
    {
        this.meteringLogWriter = meteringLogWriter;
        this.configuration = configuration;
    }

    @Override
    public void consume(Event<Fact> event)
    {
        // Lookup a metric using delivered event
        final Fact fact = event.getValue();

        // Extracting well-defined fields from the fact.
        // These fields will be used to populate the corresponding fields
        // in metering schema
        // ****************************************************************
        // Timestamp of the record event
        final Long timestampLong = fact.getLongMetric("timestamp");
        // Checks run in the order below and each failure returns at once, so only the first
        // missing field of an event is logged.
        if(!checkValidLong(timestampLong, "timestamp"))
        {
            return;
        }
        // The root org id of the customer this record is from.
        final String rootOrgIdDimension = fact.getDimension("master_org_id");
        if (!checkValidString(rootOrgIdDimension, "master_org_id"))
        {
            return;
        }
        // Usage count
        final Long usageCountLong = fact.getLongMetric("usage_count");
        if(!checkValidLong(usageCountLong, "usage_count"))
        {
            return;
        }
        // Public usage count
        final Long publicUsageCountLong = fact.getLongMetric("public_usage_count");
        if(!checkValidLong(publicUsageCountLong, "public_usage_count"))
        {
            return;
        }
        // The environment id
        final String envIdDimension = fact.getDimension("env_id");
        if (!checkValidString(envIdDimension, "env_id"))
        {
            return;
        }
        // Id of the organization
        final String orgIdDimension = fact.getDimension("org_id");
        if (!checkValidString(orgIdDimension, "org_id"))
        {
            return;
        }
        // Flow counts, not required on shutdown
        final Long flowCountLong = fact.getLongMetric("flow_count");
        // During shutdown a missing flow_count is accepted, since the shutdown template leaves the
        // field out.
        if (!configuration.isShutdownRequested() && !checkValidLong(flowCountLong, "flow_count"))
        {
            return;
        }

        final Long flowCountPilotLong = fact.getLongMetric("flow_count_pilot");
        if (!configuration.isShutdownRequested() && !checkValidLong(flowCountPilotLong, "flow_count_pilot"))
        {
            return;
        }
        // Id of the entity
        final String idDimension = fact.getDimension("id");
        if (!checkValidString(idDimension, "id"))
        {
            return;
        }
        // The asset id
        final String assetIdDimension = fact.getDimension("asset_id");
        if (!checkValidString(assetIdDimension, "asset_id"))
        {
            return;
        }
        // The worker id
        final String workerIdDimension = fact.getDimension("worker_id");
        if (!checkValidString(workerIdDimension, "worker_id"))
        {
            return;
        }

        // On shutdown the flow count fields are left out of the entry.
        String meteringLogEntry;
        // Both templates write the same fields in the same order except flow_count and
        // flow_count_pilot. time and timestamp both carry the fact's timestamp metric, while
        // format and schema_id are fixed values.
        if (configuration.isShutdownRequested())
        {
            // Placeholder order must match the argument list below one for one; adding a field
            // means changing the template and the arguments together, in both branches.
            meteringLogEntry = String.format("{" +
                "\"format\":\"%s\"," +
                "\"time\":%d," +
                "\"events\":[{" +
                "\"root_org_id\":\"%s\"," +
                "\"billable\":%b," +
                "\"usage_count\":%d," +
                "\"public_usage_count\":%d," +
                "\"env_id\":\"%s\"," +
                "\"org_id\":\"%s\"," +
                "\"id\":\"%s\"," +
                "\"asset_id\":\"%s\"," +
                "\"worker_id\":\"%s\"," +
                "\"timestamp\":%d" +
                "}]," +
                "\"metadata\":{" +
                "\"schema_id\":\"%s\"" +
                "}" +
                "}",
                "v1",
                timestampLong,
                rootOrgIdDimension,
                configuration.isCorePricingBillingEnabled(),
                usageCountLong,
                publicUsageCountLong,
                envIdDimension,
                orgIdDimension,
                idDimension,
                assetIdDimension,
                workerIdDimension,
                timestampLong, // "timestamp"
                "invocation_schema_id");
        } else
        {
            // Same layout as the shutdown entry, plus the two flow counts after org_id, which the
            // checks above required while no shutdown was requested.
            meteringLogEntry = String.format("{" +
                "\"format\":\"%s\"," +
                "\"time\":%d," +
                "\"events\":[{" +
                "\"root_org_id\":\"%s\"," +
                "\"billable\":%b," +
                "\"usage_count\":%d," +
                "\"public_usage_count\":%d," +
                "\"env_id\":\"%s\"," +
                "\"org_id\":\"%s\"," +
                "\"flow_count\":%d," +
                "\"flow_count_pilot\":%d," +
                "\"id\":\"%s\"," +
                "\"asset_id\":\"%s\"," +
                "\"worker_id\":\"%s\"," +
                "\"timestamp\":%d" +
                "}]," +
                "\"metadata\":{" +
                "\"schema_id\":\"%s\"" +
                "}" +
                "}",
                "v1",
                timestampLong,
                rootOrgIdDimension,
                configuration.isCorePricingBillingEnabled(),
                usageCountLong,
                publicUsageCountLong,
                envIdDimension,
                orgIdDimension,
                flowCountLong,
                flowCountPilotLong,
                idDimension,
                assetIdDimension,
                workerIdDimension,
                timestampLong, // "timestamp"
                "invocation_schema_id");
        }

        // One string per event; events that failed a check never reach this point.
        meteringLogWriter.write(meteringLogEntry);
    }

    /**
     * Returns false and logs an error naming the field only when the value is null; any number,
     * including zero or a negative one, passes.
     */
    private boolean checkValidLong(@Nullable Long longValue, String fieldName)
    {
        if(longValue == null)
        {
            LOGGER.error("Input for " + fieldName + " is null");
            return false;
        }
        return true;
    }

    /**
     * Null and empty strings both fail, each with its own error message; a whitespace-only string
     * passes.
     */
    private boolean checkValidString(@Nullable String stringInput, String fieldName)
    {
        if(stringInput == null)
        {
            LOGGER.error("Input for " + fieldName + " is null");
            return false;
        }
        else if(stringInput.isEmpty())
        {
            LOGGER.error("Input for " + fieldName + " is empty");
            return false;
        }
        return true;
    }
}
