/*
 * Maps a whole group of events to a new collection in one call; implementations may return null.
 */
package com.garletia.analytics.collector.pipeline;

import java.util.Collection;

import javax.annotation.Nullable;

public interface EventBatchMapper<I, O> {

    @Nullable
    Collection<Event<O>> process(Collection<Event<I>> groupedEvents);
}
