/*
 * A single callback, called once for each block that is cut; it may throw to refuse the block.
 */
package com.renrilin.backup.util;

/**
 * Takes each block that a RabinFileBlockBuilder cuts; it releases the block's buffer when done with it.
 */
public interface RabinBlockHandler {

	void handleBlock(RabinFileBlockBuilder.RabinBlock block) throws RabinBlockHandlerException;
}
