/*
 * checkoutObject hands out objects, taking one from the free stack or making one with the factory,
 * and releaseObject takes them back. The factory receives the pool so each object can release
 * itself. Both methods are synchronized, so the count and the stack stay consistent across
 * threads.
 */
package com.renrilin.util;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayDeque;
import java.util.function.Function;

/**
 * A pool of reusable objects. Objects are made by the factory when none is free; more than the expected size may be
 * out at once, which is logged as a warning.
 */
public class ResettableObjectPool<T extends IResettableObject> {

    private static final Logger log = LoggerFactory.getLogger(ResettableObjectPool.class);

    private final String name;
    private final int maxSize;
    private final Function<ResettableObjectPool<T>, T> factory;
    private final ArrayDeque<T> free = new ArrayDeque<>();
    /**
     * The number of objects out now: raised on checkout, lowered on release, and used only for the
     * warning.
     */
    private int checkedOut;

    public ResettableObjectPool(String name, int maxSize, Function<ResettableObjectPool<T>, T> factory) {
        this.name = name;
        this.maxSize = maxSize;
        this.factory = factory;
    }

    public synchronized T checkoutObject() {
        checkedOut++;
        if (checkedOut > maxSize) {
            log.warn("{}: {} objects checked out, more than the expected {}", name, checkedOut, maxSize);
        }
        final T object = free.poll();
        // push and poll both work at the head, so the object released most recently is reused
        // first.
        return object != null ? object : factory.apply(this);
    }

    public synchronized void releaseObject(T object) {
        checkedOut--;
        // Once maxSize objects are free, a released object is dropped rather than kept, so the
        // free stack never grows beyond maxSize.
        if (free.size() < maxSize) {
            free.push(object);
        }
    }
}
