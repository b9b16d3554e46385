/*
 * Passes each event unchanged to the next step in a task run by the supplied executor, so process
 * returns without waiting for downstream steps.
 */
package com.garletia.analytics.collector.pipeline;

import java.util.concurrent.ExecutorService;

public class AsyncProcessor<T> extends Step<T, T> {

    private final ExecutorService executor;

    public AsyncProcessor(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    protected void process(final Event<T> event) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                nextProcess(event);
            }
        });
    }
}
