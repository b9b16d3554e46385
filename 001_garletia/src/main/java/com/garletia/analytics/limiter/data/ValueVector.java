package com.garletia.analytics.limiter.data;

import java.util.Arrays;

/**
 * Immutable vector of dimension values, used as a map key. Elements may be null or {@link OtherValue#OTHER}.
 */
public final class ValueVector {

  final Object[] values;
  private final int hash;

  public ValueVector(Object[] values) {
    this.values = values == null ? new Object[0] : values.clone();
    this.hash = Arrays.hashCode(this.values);
  }

  public boolean hasOtherValue() {
    for (Object value : values) {
      if (value == OtherValue.OTHER) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean equals(Object obj) {
    return this == obj || (obj instanceof ValueVector && Arrays.equals(values, ((ValueVector) obj).values));
  }

  @Override
  public int hashCode() {
    return hash;
  }

  @Override
  public String toString() {
    return Arrays.toString(values);
  }
}
