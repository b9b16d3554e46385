/*
 * Contract for objects that put together and return a T from build.
 */
package com.garletia.dias.util;

public interface Builder<T> {

    T build();
}
