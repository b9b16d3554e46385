/*
 * Holds three batching settings that cannot change after construction: a nested flag, a set of
 * commons setting names and a set of setting names that force events.
 */
package com.garletia.analytics.collector.metrics;

import com.google.common.collect.ImmutableSet;
import com.google.errorprone.annotations.Immutable;

import java.util.Set;

@Immutable
public final class BatcherSettings {
  private final boolean nested;
  private final ImmutableSet<String> commonsSettings;
  private final ImmutableSet<String> forceEventsSettings;

  public BatcherSettings(boolean nested, Set<String> commonsSettings, Set<String> forceEventsSettings) {
    this.nested = nested;
    // Guava's copyOf detaches the sets from the caller's collections and collapses duplicates. It
    // throws on a null set or a null element.
    this.commonsSettings = ImmutableSet.copyOf(commonsSettings);
    this.forceEventsSettings = ImmutableSet.copyOf(forceEventsSettings);
  }

  public boolean isNested() {
    return nested;
  }

  public ImmutableSet<String> getCommonsSettings() {
    return commonsSettings;
  }

  public ImmutableSet<String> getForceEventsSettings() {
    return forceEventsSettings;
  }
}
