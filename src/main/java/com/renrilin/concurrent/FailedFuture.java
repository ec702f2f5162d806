/*
 * of returns a new CompletableFuture that is already completed exceptionally. get() then throws an
 * ExecutionException wrapping the cause, and dependent stages take their failure paths.
 */
package com.renrilin.concurrent;

import java.util.concurrent.CompletableFuture;

/**
 * A future that has already failed with the given cause (a request that could not even be sent).
 */
public final class FailedFuture {

    private FailedFuture() {
    }

    public static <T> CompletableFuture<T> of(Throwable cause) {
        CompletableFuture<T> future = new CompletableFuture<T>();
        future.completeExceptionally(cause);
        return future;
    }
}
