/*
 * Holds a pair of final primitive ints behind the Tuple<Integer, Integer> interface and boxes them
 * on each accessor call. _1 and first return the first value, while _2, second and getLast return
 * the second.
 */
package com.garletia.dias.util;

import java.io.Serializable;

public class IntIntTuple extends Tuple<Integer, Integer> implements Serializable {
    private final int first;
    private final int second;
    private static final long serialVersionUID = 7439627913276511204L;

    /**
     * The no-argument form gives the pair (0,0), and both constructors are package-private.
     */
    IntIntTuple() {
        this.first = 0;
        this.second = 0;
    }

    IntIntTuple(int first, int second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public Integer _1() {
        return first;
    }

    @Override
    public Integer _2() {
        return second;
    }

    @Override
    public int arity() {
        return 2;
    }

    /**
     * Returns true if obj is an IntIntTuple whose first and second members equal
     * this tuple's first and second members
     */
    @Override
    public boolean equals(Object obj) {
        return this == obj || ((obj instanceof IntIntTuple) && first == ((IntIntTuple) obj).first && second == ((IntIntTuple) obj).second);
    }

    @Override
    public Integer first() {
        return first;
    }

    @Override
    public int hashCode() {
        // The second value is weighted by 31, so (1,2) hashes to 63 and (2,1) to 33, and int
        // overflow wraps.
        return first + 31 * second;
    }

    @Override
    public Integer second() {
        return second;
    }

    @Override
    public final String toString() {
        // Gives text such as (3,4), with no space after the comma.
        return "(" + first + "," + second + ")";
    }

    @Override
    public Integer getLast() {
        return second;
    }
}
