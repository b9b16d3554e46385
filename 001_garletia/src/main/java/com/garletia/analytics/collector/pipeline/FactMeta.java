/*
 * Describes one fact kind by a name plus four name sets: dimensions to retain, collapsible
 * dimensions, long-valued metrics and double-valued metrics. The nested Builder gathers names in
 * mutable lists. build copies them into immutable sets, so later builder calls do not affect an
 * instance already built, and duplicate names collapse to one. A builder can be reused, and each
 * build reflects everything added so far.
 */
package com.garletia.analytics.collector.pipeline;

import com.google.common.collect.ImmutableSet;
import com.google.errorprone.annotations.Immutable;

import java.util.ArrayList;
import java.util.Collection;

@Immutable
public final class FactMeta {
    private final String name;
    /**
     * ImmutableSet keeps the order in which each name was first added.
     */
    private final ImmutableSet<String> retainingDimensions;
    private final ImmutableSet<String> collapsibleDimensions;
    private final ImmutableSet<String> longMetrics;
    private final ImmutableSet<String> doubleMetrics;

    public static class Builder {
        private String name;
        /**
         * Lists accept duplicates; deduplication happens only when build copies them into sets.
         */
        private Collection<String> retainingDimensions = new ArrayList<>();
        private Collection<String> collapsibleDimensions = new ArrayList<>();
        private Collection<String> longMetrics = new ArrayList<>();
        private Collection<String> doubleMetrics = new ArrayList<>();

        /**
         * The name is stored unchecked and may be null.
         */
        public Builder(String name) {
            this.name = name;
        }

        public Builder addRetainingDimension(String name) {
            this.retainingDimensions.add(name);
            return this;
        }

        public Builder addCollapsibleDimension(String name) {
            this.collapsibleDimensions.add(name);
            return this;
        }

        public Builder addLongMetric(String name) {
            this.longMetrics.add(name);
            return this;
        }

        public Builder addDoubleMetric(String name) {
            this.doubleMetrics.add(name);
            return this;
        }

        /**
         * Each call creates a new instance from the current lists without clearing them.
         */
        public FactMeta build() {
            return new FactMeta(name, retainingDimensions, collapsibleDimensions,
                    longMetrics, doubleMetrics);
        }
    }

    private FactMeta(String name, Collection<String> retainingDimensions,
            Collection<String> collapsibleDimensions,
            Collection<String> longMetrics,
            Collection<String> doubleMetrics)
    {
        this.name = name;
        // ImmutableSet.copyOf throws NullPointerException on a null element, so a null name passed
        // to an add method fails here, not at the add call.
        this.retainingDimensions = ImmutableSet.copyOf(retainingDimensions);
        this.collapsibleDimensions = ImmutableSet.copyOf(collapsibleDimensions);
        this.longMetrics = ImmutableSet.copyOf(longMetrics);
        this.doubleMetrics = ImmutableSet.copyOf(doubleMetrics);
    }

    public String getName() {
        return name;
    }

    /**
     * The returned sets are immutable, so callers cannot alter the metadata through them.
     */
    public ImmutableSet<String> getRetainingDimensions() {
        return retainingDimensions;
    }

    public ImmutableSet<String> getCollapsibleDimensions() {
        return collapsibleDimensions;
    }

    public ImmutableSet<String> getLongMetrics() {
        return longMetrics;
    }

    public ImmutableSet<String> getDoubleMetrics() {
        return doubleMetrics;
    }
}
