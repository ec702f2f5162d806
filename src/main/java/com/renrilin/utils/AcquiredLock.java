/*
 * Its close() throws nothing, so a try-with-resources block releases the lock without a catch, and
 * as a functional interface it can be a lambda.
 */
package com.renrilin.utils;

/**
 * A lock held by the current thread (KeyedLocker.lock); close() gives it back.
 */
@FunctionalInterface
public interface AcquiredLock extends AutoCloseable {

    @Override
    void close();
}
