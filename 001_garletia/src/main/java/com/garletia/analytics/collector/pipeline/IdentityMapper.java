/*
 * Returns each event unchanged as a one-element collection, for use where a mapper is required but
 * no change is wanted.
 */
package com.garletia.analytics.collector.pipeline;

import java.util.Collection;
import java.util.Collections;

public class IdentityMapper<T> implements EventMapper<T, T> {

    @Override
    public Collection<Event<T>> process(Event<T> event) {
        return Collections.singleton(event);
    }
}
