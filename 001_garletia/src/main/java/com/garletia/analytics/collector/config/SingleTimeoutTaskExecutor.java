/*
 * Runs at most one task at a time on a two-thread scheduled pool, and cancels it with an interrupt
 * once a fixed timeout passes. execute silently drops a task when the pool is shut down or the
 * busy flag is already set. The flag is claimed by compareAndSet and cleared in the task's finally
 * block. Each accepted task is paired with a scheduled cancel call, whose delay counts from
 * submission rather than from when the task starts.
 */
package com.garletia.analytics.collector.config;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SingleTimeoutTaskExecutor {
    private final ScheduledExecutorService executor;
    private final long timeoutDelay;
    private final TimeUnit timeoutUnit;
    private final AtomicBoolean busy = new AtomicBoolean();

    public SingleTimeoutTaskExecutor(String nameFormat, long timeoutDelay, TimeUnit timeoutUnit) {
        // Two threads let the timeout callback run while the task occupies the other one.
        this.executor = Executors.newScheduledThreadPool(2, new ThreadFactoryBuilder().setNameFormat(nameFormat).build());
        this.timeoutDelay = timeoutDelay;
        this.timeoutUnit = timeoutUnit;
    }

    public void execute(Runnable task) {
        if (executor.isShutdown()) {
            return;
        }
        if (busy.compareAndSet(false, true)) {
            Future<?> taskHandler = executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        busy.set(false);
                    }
                }
            });
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    taskHandler.cancel(true);
                }
            }, this.timeoutDelay, this.timeoutUnit);
        }
    }

    public void shutdownNow() {
        this.executor.shutdownNow();
    }

    public boolean isTerminated() {
        return this.executor.isTerminated();
    }
}
