/*
 * Keeps success, failure and timing counters for each key in a static registry shared by the whole
 * JVM. Callers fetch the instance for a key through getOrCreateInstance and then record outcomes
 * and durations. Readers list all instances through getInstances. The counters are changed and
 * read only inside synchronized methods, so each instance's totals stay consistent across threads.
 */
package com.garletia.dias.common.metric;

import com.garletia.dias.util.Tuple;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Counts and execution times of one kind of invocation, over the metric's life. One instance per key, kept
 * in a static registry.
 */
public class InvocationMetrics {

    /**
     * A static registry whose entries are never removed, so each key's counters last as long as
     * the class.
     */
    private static final ConcurrentMap<String, InvocationMetrics> INSTANCES = new ConcurrentHashMap<String, InvocationMetrics>();

    private final String metricName;
    private final List<Tuple<String, String>> tags;

    /**
     * Guarded by the instance lock: every method that reads or writes these fields is
     * synchronized.
     */
    private long successCount;
    private long failureCount;
    private long executionTimeCount;
    private long executionTimeTotal;

    private InvocationMetrics(final String metricName, final List<Tuple<String, String>> tags) {
        this.metricName = metricName;
        this.tags = tags;
    }

    public static InvocationMetrics getOrCreateInstance(final String key, final String metricName,
            final List<Tuple<String, String>> tags) {
        // Only the first call for a key creates the instance. Later calls return it unchanged and
        // ignore their own metricName and tags.
        return INSTANCES.computeIfAbsent(key, k -> new InvocationMetrics(metricName, tags));
    }

    public static Collection<InvocationMetrics> getInstances() {
        // A read-only live view: instances created later appear in it, and it cannot be used to
        // remove any.
        return Collections.unmodifiableCollection(INSTANCES.values());
    }

    public synchronized void markSuccess() {
        successCount++;
    }

    public synchronized void markFailure() {
        failureCount++;
    }

    public synchronized void addInvocationExecutionTime(final long durationInMs) {
        executionTimeCount++;
        executionTimeTotal += durationInMs;
    }

    public String getCommandGroup() {
        return metricName;
    }

    public List<Tuple<String, String>> getTags() {
        return tags;
    }

    public synchronized HealthCounts getHealthCounts() {
        // Failures count toward the total just like successes.
        return new HealthCounts(successCount + failureCount);
    }

    /**
     * @return the mean execution time in milliseconds, 0 before any was added
     */
    public synchronized long getExecutionTimeMean() {
        // Integer division truncates: a total of 10 ms over 3 invocations gives 3.
        return executionTimeCount == 0 ? 0 : executionTimeTotal / executionTimeCount;
    }

    public static class HealthCounts {

        private final long totalRequests;

        HealthCounts(final long totalRequests) {
            this.totalRequests = totalRequests;
        }

        /**
         * @return successes plus failures
         */
        public long getTotalRequests() {
            return totalRequests;
        }
    }
}
