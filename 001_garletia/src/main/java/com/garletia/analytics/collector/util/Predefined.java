/*
 * Static helpers used by the tuple classes: a hash combiner, a ToStringBuilder factory, and a
 * reflective string reader that turns every failure into null.
 */
package com.garletia.analytics.collector.util;

import com.garletia.dias.util.ToStringBuilder;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.reflect.FieldUtils;

public class Predefined {
  final static int HASH_SALT = 31;

  private Predefined() {
  }

  /**
   * Creates a {@link ToStringBuilder}, whose purpose is to render a summary of its subject
   * conventionally of the following form: {@code (object1,object2,object3)}.
   */
  public static ToStringBuilder createToStringBuilder(String name) {
    return new ToStringBuilder(name);
  }

  public static int hashCodeAll(Object first, Object... rest) {
    int result = hashOf(first);

    for (Object element : rest) {
      int val = hashOf(element);
      // Folds each hash with multiplier 31 and silent int overflow, e.g. hashCodeAll(1, 2) gives
      // 31*1+2 = 33.
      result = HASH_SALT * result + val;
    }

    return result;
  }

  private static int hashOf(Object value) {
    int result;
    if (value == null) {
      result = 0;
    } else if (value instanceof Enum) {
      // The ordinal keeps enum hashes the same across JVM runs, which the identity-based
      // Enum.hashCode does not.
      result = ((Enum<?>) value).ordinal();
    } else {
      result = value.hashCode();
    }
    return result;
  }

  @Nullable
  public static String tryReadStringField(Object target, String fieldName) {
    try {
      // Force access lets private fields be read; a null field value and any thrown exception both
      // yield null.
      return Objects.toString(FieldUtils.readField(target, fieldName, true), null);
    } catch (Exception e) {
      return null;
    }
  }
}
