/*
 * Reports a size in bytes; RelativeSizedQueue sums these sizes to bound its contents.
 */
package com.renrilin.queue;

/**
 * Something that takes room in a queue or batch, by its size (bytes).
 */
public interface ISized {

	int size();
}
