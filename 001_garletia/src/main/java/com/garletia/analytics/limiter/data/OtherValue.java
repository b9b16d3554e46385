package com.garletia.analytics.limiter.data;

import java.io.Serializable;

/**
 * The single value that stands for all the values folded into an "other" bucket.
 * It is compared with {@code ==}, so deserializing yields the same instance.
 */
public final class OtherValue implements Serializable {
  private static final long serialVersionUID = 1L;

  public static final OtherValue OTHER = new OtherValue();

  private OtherValue() {
  }

  private Object readResolve() {
    return OTHER;
  }

  @Override
  public String toString() {
    return "OTHER";
  }
}
