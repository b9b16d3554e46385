package com.garletia.analytics.collector.config;

import com.google.common.collect.Sets;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dispatcher class that allows to send notifications to his listeners using an
 * internal Executor service.
 * 
 * @param <L> type of the listener managed by the dispatcher
 */
public class AsyncDispatcher<L> {

	private static final Logger LOGGER = LogManager.getLogger(AsyncDispatcher.class);

	private final ExecutorService executor;

	private final Set<L> listeners = Sets.newConcurrentHashSet();
	private final L dispatchingProxy;

	/**
	 * Create a new dispacher with a proxy that is used to send notifications to
	 * listeners. This proxy methods should return <tt>void</tt>
	 * 
	 * @param listenerType the class of the listener that can be added to this
	 *                     dispacher
	 */
	public AsyncDispatcher(Class<L> listenerType) {
		// A single worker thread delivers notifications one at a time in call order. A slow
		// listener delays every later notification.
		this.executor = Executors.newSingleThreadExecutor();
		this.dispatchingProxy = createDispatchingProxy(listenerType);
	}

	/**
	 * Add a listener to the set of listeners of this dispacher
	 * 
	 * @param listener the listener to add
	 */
	public void addListener(L listener) {
		listeners.add(listener);
	}

	/**
	 * Shutdown the dispacher and releases all the resources held by it
	 */
	public void close() {
		// Queued tasks still run after shutdown, but the cleared set leaves them no listeners.
		// Later proxy calls are rejected by the executor and throw to the caller.
		executor.shutdown();
		listeners.clear();
	}

	/**
	 * 
	 * @return the proxy that sends notifications to listeners
	 */
	public L getDispatchingProxy() {
		return dispatchingProxy;
	}

	private L createDispatchingProxy(Class<L> type) {
		return (L) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			@Override
			@Nullable
			public Object invoke(Object proxy, Method method, Object[] args) {
				// Object methods are answered directly so the proxy works in collections and logs
				// without queuing anything.
				if (method.getDeclaringClass() == Object.class) {
					// equals, hashCode and toString of the proxy itself
					return "equals".equals(method.getName()) ? proxy == args[0]
							: "hashCode".equals(method.getName()) ? System.identityHashCode(proxy)
							: "AsyncDispatcher proxy for " + type.getName();
				}
				// A value cannot be returned from an asynchronous call, so callers of void methods
				// always get null back.
				if (!method.getReturnType().equals(Void.TYPE)) {
					throw new UnsupportedOperationException("Proxy does not support non-void return types");
				}
				executor.execute(new Runnable() {
					public void run() {
						// The listener set is read when the task runs, not when the call was made.
						// A listener added in between still receives the notification.
						for (L listener : listeners) {
							try {
								method.invoke(listener, args);
							} catch (Exception e) {
								LOGGER.error("Exception in listener " + type.getSimpleName(), e);
							}
						}
					}
				});
				return null;
			}
		});
	}
}
