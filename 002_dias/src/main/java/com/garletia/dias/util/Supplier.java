/*
 * Single-method contract that returns a value of type T from get.
 */
package com.garletia.dias.util;

public interface Supplier<T> {

    T get();
}
