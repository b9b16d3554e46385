/*
 * Wraps a payload with a timestamp and an optional grouping key. Constructors given no time use
 * System.currentTimeMillis(), and those given no key leave it null. No setters exist, so the
 * fields stay as constructed.
 */
package com.garletia.analytics.collector.pipeline;

import javax.annotation.Nullable;

public final class Event<T> {
    private T value;
    /**
     * Epoch milliseconds when set by default; an explicit time is stored as the caller passed it.
     */
    private long time;

    @Nullable
    private Object groupingKey;

    public Event(T value) {
        this.value = value;
        this.time = System.currentTimeMillis();
    }

    public Event(long time, T value) {
        this.value = value;
        this.time = time;
    }

    /**
     * The key is stored without a null check, so null here behaves like the keyless constructor.
     */
    public Event(T value, Object groupingKey) {
        this.value = value;
        this.time = System.currentTimeMillis();
        this.groupingKey = groupingKey;
    }

    public Event(long time, T value, @Nullable Object groupingKey) {
        this.value = value;
        this.time = time;
        this.groupingKey = groupingKey;
    }

    public T getValue() {
        return value;
    }

    public long getTime() {
        return time;
    }

    @Nullable
    public Object getGroupingKey() {
        return groupingKey;
    }

    @Override
    public String toString() {
        return "Event[time=" + time + ", groupingKey=" + groupingKey + ", value="+ value +"]";
    }
}
