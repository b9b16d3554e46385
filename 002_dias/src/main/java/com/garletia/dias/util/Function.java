/*
 * Single-method contract that maps an input T to a result R.
 */
package com.garletia.dias.util;

public interface Function<T, R>{
    R apply(T t);
}
