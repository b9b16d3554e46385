/*
 * Runs a given Runnable on a dedicated background thread when triggered. trigger submits a
 * placeholder event to a pipeline whose consumer runs the task and then stops that pipeline.
 */
package com.garletia.analytics.collector.config;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.garletia.analytics.collector.pipeline.AsyncProcessor;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventConsumer;
import com.garletia.analytics.collector.pipeline.EventPipeline;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OneTimeThreadExecutor {

	private EventPipeline<Object> startPipeline;	

	public OneTimeThreadExecutor(final Runnable runnable) {

		// One worker thread and a queue of one, with DiscardOldestPolicy, so extra triggers while
		// the worker is busy replace the queued event and at most one run waits.
		ExecutorService executor = new ThreadPoolExecutor(
				1, 1,
				0, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(1),
				new ThreadFactoryBuilder().setNameFormat("OneTime-AsyncProcessor-%d").build(),
				new ThreadPoolExecutor.DiscardOldestPolicy());

		this.startPipeline = EventPipeline.startWith(new AsyncProcessor<>(executor))
				.endWith(new EventConsumer<Object>() {
					public void consume(Event<Object> event) {
						runnable.run();
						// If run throws, this stop call is skipped.
						startPipeline.stop();
					}
				});
		startPipeline.start();
	}

	public void trigger() {
		startPipeline.submit(new Event<>(new Object()));
	}
}
