/*
 * Narrows close() so it throws nothing, which lets try-with-resources work without a catch.
 */
package com.renrilin.util;

/**
 * An object that a ResettableObjectPool lends out: close() resets it and gives it back to its pool.
 */
public interface IResettableObject extends AutoCloseable {

    @Override
    void close();
}
