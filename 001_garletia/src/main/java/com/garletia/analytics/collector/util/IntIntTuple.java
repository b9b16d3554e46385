/*
 * Immutable pair of primitive ints, exposed through the Tuple accessors as boxed Integers, with
 * value equality, hashing and a compact "(a,b)" text form.
 */
package com.garletia.analytics.collector.util;

import java.io.Serializable;

@SuppressWarnings({"WeakerAccess", "unused"})
public class IntIntTuple extends Tuple<Integer, Integer> implements Serializable {

  private final int first;
  private final int second;

  private static final long serialVersionUID = 7439627913276511204L;

  IntIntTuple(final int first, final int second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public int arity() {
    return 2;
  }

  @Override
  public boolean equals(final Object obj) {
    // Only another IntIntTuple can be equal, even when some other Tuple holds the same two values.
    return this == obj ||
        obj instanceof IntIntTuple && this.first == ((IntIntTuple) obj).first && this.second == ((IntIntTuple) obj).second;
  }

  @Override
  public Integer first() {
    return this.first;
  }

  @Override
  public int hashCode() {
    // For (1,2) this yields 1 + 31*2 = 63.
    return first + 31 * second;
  }

  @Override
  public Integer second() {
    return this.second;
  }

  @Override
  public final String toString() {
    return "(" + this.first + "," + second + ")";
  }
}
