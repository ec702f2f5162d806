/*
 * Called once each time a batcher starts a new batch.
 */
package com.renrilin.batcher;

/**
 * Makes the empty batches a {@link TimedBatcher} fills.
 */
public interface IBatchFactory<T> {

	IBatch<T> newBatch();
}
