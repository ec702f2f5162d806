/*
 * Keeps two lock-free queues of reusable cells that all threads share. A get method polls a cell
 * from its queue or makes a new one. The wrapper's close() resets the cell and offers it back, so
 * a try-with-resources block returns it even when the native call throws. A cell must not be used
 * after close, because another thread may already have taken it.
 */
package com.renrilin.jna.pool;

import com.renrilin.jna.types.SizeTPointerByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reuses the small native by-reference cells that native calls fill in (error pointers, lengths), so a call does
 * not allocate native memory each time. A cell is taken with get...() and goes back to the pool on close(),
 * reset to null or 0.
 */
public final class ByReferencePool {

    /**
     * Caps each queue: a cell closed while 64 are already pooled is not kept and is left to
     * garbage collection.
     */
    private static final int MAX_POOLED = 64;

    private static final Queue<PointerByReferenceWrapper> POINTERS = new ConcurrentLinkedQueue<>();
    private static final Queue<SizeTPointerByReferenceWrapper> SIZES = new ConcurrentLinkedQueue<>();

    private ByReferencePool() {
    }

    public static PointerByReferenceWrapper getPointerByReference() {
        PointerByReferenceWrapper ref = POINTERS.poll();
        return ref != null ? ref : new PointerByReferenceWrapper();
    }

    public static SizeTPointerByReferenceWrapper getSizeTPointer() {
        SizeTPointerByReferenceWrapper ref = SIZES.poll();
        return ref != null ? ref : new SizeTPointerByReferenceWrapper();
    }

    public static class PointerByReferenceWrapper extends PointerByReference implements AutoCloseable {

        @Override
        public void close() {
            // Reset before pooling, so the next user never sees an old pointer.
            setValue(null);
            if (POINTERS.size() < MAX_POOLED) {
                POINTERS.offer(this);
            }
        }
    }

    public static class SizeTPointerByReferenceWrapper extends SizeTPointerByReference implements AutoCloseable {

        @Override
        public void close() {
            setValue(0);
            if (SIZES.size() < MAX_POOLED) {
                SIZES.offer(this);
            }
        }
    }
}
