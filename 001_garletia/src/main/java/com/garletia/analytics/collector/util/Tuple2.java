package com.garletia.analytics.collector.util;

import com.garletia.dias.util.ToStringBuilder;

import java.io.Serializable;
import java.util.Objects;

/**
 * A {@link Tuple} with arity 2.
 *
 * @param <T> the type of the <i>1</i> element of this tuple.
 * @param <U> the type of the <i>2</i> element of this tuple.
 */
public class Tuple2<T, U> extends Tuple<T, U> implements Serializable {

  private final T first;

  private final U second;

  private static final long serialVersionUID = 200705311430L;

  /**
   * Constructor.
   *
   * @param _1 value to be stored as the <i>1</i> element of this tuple.
   * @param _2 value to be stored as the <i>2</i> element of this tuple.
   */
  protected Tuple2(final T _1, final U _2) {
    this.first = _1;
    this.second = _2;
  }

  @Override
  public int arity() {
    return 2;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof Tuple<?, ?>) {
      Tuple<?, ?> that = (Tuple<?, ?>) obj;
      return arity() == that.arity()
          && Objects.equals(first(), that.first())
          && Objects.equals(second(), that.second());
    }
    return false;
  }

  @Override
  public T first() {
    return this.first;
  }

  @Override
  public int hashCode() {
    return Predefined.hashCodeAll(first(), second());
  }

  @Override
  public U second() {
    return this.second;
  }

  @Override
  public final String toString() {
    return createToStringBuilder().build();
  }

  /**
   * Creates a {@link ToStringBuilder}, whose purpose is to render a summary of its subject
   * conventionally of the following form: {@code (object1,object2,object3)}.
   *
   * @return a {@link ToStringBuilder}.
   */
  ToStringBuilder createToStringBuilder() {
    return Predefined.createToStringBuilder("Tuple").add(first()).add(second());
  }
}
