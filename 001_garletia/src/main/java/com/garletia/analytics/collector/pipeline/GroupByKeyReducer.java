/*
 * Collects events that share a grouping key and hands the growing list to a batch mapper after
 * each arrival. A null result means the group is not complete, so the list is kept in an
 * insertion-ordered cache capped at maxSize. A non-null result clears the key from the cache and
 * forwards each produced event to the next step.
 */
package com.garletia.analytics.collector.pipeline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

public class GroupByKeyReducer<I, O> extends Step<I, O> implements EventCorrelator {
    @Nullable
    protected EventBatchMapper<I, O> processor;
    private int maxSize;
    private LinkedHashMap<Object, List<Event<I>>> groupingCache;

    protected GroupByKeyReducer(int cacheMaxSize) {
        this.maxSize = cacheMaxSize;
        this.groupingCache = new LinkedHashMap<>();
    }

    public GroupByKeyReducer(int maxSize, @Nullable EventBatchMapper<I, O> processor) {
        this(maxSize);
        this.processor = processor;
    }

    @Override
    protected void process(Event<I> event) {
        // Without a mapper every event is dropped; nothing is cached or forwarded.
        if (processor == null) {
            return;
        }
        List<Event<I>> events = null;
        Object groupingKey = event.getGroupingKey();
        if (groupingKey != null) {
            events = groupingCache.get(groupingKey);
        }
        // An event with a null key, or with a key not yet cached, starts a one-element list; lists
        // for null keys are never cached.
        if (events == null) {
            events = new ArrayList<>();
        }
        events.add(event);

        Collection<Event<O>> newEvents = processor.process(events);
        if (newEvents == null) {
            if (event.getGroupingKey() != null) {
                // The cap only applies to new keys, and the entry removed is the one inserted
                // earliest, since putting an existing key again keeps its place in the order.
                if (groupingCache.size() >= maxSize && !groupingCache.containsKey(groupingKey)) {
                    // evict oldest item
                    Object firstEntry = groupingCache.keySet().iterator().next();
                    groupingCache.remove(firstEntry);
                }
                groupingCache.put(event.getGroupingKey(), events);
            }
        } else {
            if (groupingKey != null) {
                groupingCache.remove(groupingKey);
            }
            for (Event<O> newEvent : newEvents) {
                nextProcess(newEvent);
            }
        }
    }

    @Override
    public boolean containsEventWithGroupingKey(Object key) {
        return groupingCache.containsKey(key);
    }

    public void evictKey(@Nullable Object key) {
        groupingCache.remove(key);
    }
}
