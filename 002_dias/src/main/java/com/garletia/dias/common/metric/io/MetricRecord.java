/*
 * Turns one InvocationMetrics sample into a single text line. create takes the command group as
 * the name, copies the tags, and stores the total request count and mean execution time as decimal
 * strings. toString writes the name and a comma, the tags joined as key=value, a space, then the
 * values joined the same way.
 */
package com.garletia.dias.common.metric.io;

import com.garletia.dias.common.metric.InvocationMetrics;
import com.garletia.dias.util.Tuple;

import java.util.ArrayList;
import java.util.List;

public class MetricRecord {
    private String                 name;
    private List<Tuple<String, String>> tags   = new ArrayList<Tuple<String, String>>();
    private List<Tuple<String, String>> values = new ArrayList<Tuple<String, String>>();

    private static final String SEPARATOR = ",";
    private static final String EQ = "=";

    MetricRecord(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        StringBuilder line = new StringBuilder();
        line.append(name).append(SEPARATOR);
        dumpList(line, tags);
        line.append(" ");
        dumpList(line, values);
        return line.toString();
    }

    private void dumpList(StringBuilder line, List<Tuple<String, String>> list) {
        for (int i = 0; i < list.size(); i++) {
            Tuple<String, String> tuple = list.get(i);
            line.append(tuple._1()).append(EQ).append(tuple._2());
            // The separator goes only between entries, so [(a,1),(b,2)] renders as a=1,b=2 and an
            // empty list adds nothing.
            if (i < list.size() - 1) {
                line.append(SEPARATOR);
            }
        }
    }

    public static MetricRecord create(InvocationMetrics metrics) {
        MetricRecord metricRecord = new MetricRecord(metrics.getCommandGroup());
        metricRecord.tags.addAll(metrics.getTags());
        // Values are stored as strings, so the counts reach the line unchanged in decimal form.
        metricRecord.values.add(Tuple.tuple("avg_request_count", Long.toString(metrics.getHealthCounts().getTotalRequests())));
        metricRecord.values.add(Tuple.tuple("avg_response_time", Long.toString(metrics.getExecutionTimeMean())));

        return metricRecord;
    }
}
