/*
 * Static helpers for unchecked generic casts, not-implemented errors, ToStringBuilder creation and
 * combining several values into one hash code.
 */
package com.garletia.dias.util;

public class Predefined {
    private Predefined() {
    }

    @SuppressWarnings("unchecked")
    public static <A, B> A cast(B b) {
        // The cast is unchecked, so a wrong target type fails later, with ClassCastException,
        // where the result is used.
        return (A) b;
    }

    static UnsupportedOperationException notImplemented(String member) {
        return new UnsupportedOperationException("Not Implemented " + member);
    }

    public static ToStringBuilder createToStringBuilder(String name) {
        return new ToStringBuilder(name);
    }

    static final int HASH_SALT = 31;

    public static int hashCodeAll(Object o, Object... varargs) {
        // Nulls count as 0 and enums as their ordinal; e.g. values hashing to 1 and 2 combine as
        // 31*1+2 = 33.
        int result = o == null ? 0 : o instanceof Enum ? ((Enum<?>) o).ordinal() : o.hashCode();
        for (Object element: varargs) {
            int value = element == null ? 0 : element instanceof Enum ? ((Enum<?>) element).ordinal() : element.hashCode();
            result = HASH_SALT * result + value;
        }

        return result;
    }
}
