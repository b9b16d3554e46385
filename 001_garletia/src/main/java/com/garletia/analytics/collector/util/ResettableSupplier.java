/*
 * Caches the first value from a source supplier; reset() swaps in a fresh memoizing wrapper so the
 * next get() recomputes from source.
 */
package com.garletia.analytics.collector.util;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

public class ResettableSupplier<T> implements Supplier<T> {
  private final Supplier<T> source;
  /**
   * Volatile so that a delegate replaced by reset() is seen by other threads' get().
   */
  private volatile Supplier<T> delegate;

  public ResettableSupplier(Supplier<T> source) {
    this.source = source;
    delegate = Suppliers.memoize(source);
  }

  public void reset() {
    delegate = Suppliers.memoize(source);
  }

  @Override
  public T get() {
    return delegate.get();
  }
}
