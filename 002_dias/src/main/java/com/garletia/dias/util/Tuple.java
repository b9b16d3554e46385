/*
 * Holds two values behind an abstract pair type. Callers create one with tuple, which returns the
 * private Pair subclass. They read it through _1/_2 or through first, second and getLast, which
 * all forward to _1 and _2. Pair's equals accepts any Tuple of the same arity with equal elements,
 * not only another Pair.
 */
package com.garletia.dias.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * A pair of values, read as {@link #_1()}/{@link #_2()} or {@link #first()}/{@link #second()}.
 */
public abstract class Tuple<T, U> implements Serializable {

    private static final long serialVersionUID = 201612080900L;

    protected Tuple() {
    }

    public abstract T _1();

    public abstract U _2();

    public T first() {
        return _1();
    }

    public U second() {
        return _2();
    }

    /**
     * For a pair, the last element is the second, so this returns the same value as second().
     */
    public U getLast() {
        return _2();
    }

    public abstract int arity();

    /**
     * Both values are stored exactly as given, and nothing here checks for null.
     */
    public static <T, U> Tuple<T, U> tuple(final T first, final U second) {
        return new Pair<>(first, second);
    }

    private static final class Pair<T, U> extends Tuple<T, U> {

        private static final long serialVersionUID = 200705311430L;

        private final T first;
        private final U second;

        Pair(final T first, final U second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public T _1() {
            return first;
        }

        @Override
        public U _2() {
            return second;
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
                final Tuple<?, ?> that = (Tuple<?, ?>) obj;
                // The other side is read through first()/second(), so a Tuple subclass is compared
                // by what those return; Objects.equals treats two null elements as equal.
                return arity() == that.arity() && Objects.equals(first, that.first())
                        && Objects.equals(second, that.second());
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Predefined.hashCodeAll(first, second);
        }

        @Override
        public String toString() {
            return Predefined.createToStringBuilder("Tuple").add(first).add(second).build();
        }
    }
}
