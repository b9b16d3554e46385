package com.garletia.analytics.collector.util;

import java.io.Serializable;

/**
 * <p>A sequence of values. The family of tuples is closed over
 * the operations {@link #first()} and {@link #second()}, which decode the tuple into its
 * constituent elements.</p>
 *
 * <p>Like the arity of an n-tuple type, which is known statically and encoded in its class type
 * name, the arity of an instance is also known statically and encoded in the instance's class type
 * name.</p>
 *
 */
public abstract class Tuple<T, U> implements Serializable {
  /**
   * Object streams and serialization.
   */
  private static final long serialVersionUID = 201612080900L;

  /**
   * Returns the first element of this tuple.
   *
   * @return the first element of this tuple.
   */
  public abstract T first();

  /**
   * Returns the second element of this tuple.
   *
   * @return the second element of this tuple.
   */
  public abstract U second();

  /**
   * Returns the arity
   */
  abstract int arity();

  /**
   * Factory method for creating a Tuple2.
   */
  public static <T, U> Tuple<T, U> tuple(final T first, final U second) {
    return new Tuple2<>(first, second);
  }

  /**
   * Package-private, so callers outside this package always get the generic Tuple2 overload, even
   * with int arguments.
   */
  static IntIntTuple tuple(final int first, final int second) {
    return new IntIntTuple(first, second);
  }

  /**
   * Within the package, Integer arguments select this overload over the generic one because it is
   * more specific.
   */
  static IntIntTuple tuple(final Integer first, final Integer second) {
    return new IntIntTuple(first, second);
  }
}
