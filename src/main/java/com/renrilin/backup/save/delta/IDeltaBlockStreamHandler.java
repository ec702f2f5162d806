/*
 * Lets a DeltaBlockOutputStream hand off each block it cuts: a new block's bytes are stored and
 * get a block number, and an existing block only refers to its number.
 */
package com.renrilin.backup.save.delta;

import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.CryptoException;

import java.io.IOException;

/**
 * Takes the blocks a DeltaBlockOutputStream cuts: a new block's bytes are to be stored, an existing block is only
 * referred to.
 */
public interface IDeltaBlockStreamHandler {

	/**
	 * @return the block number given to the new block
	 */
	long handleNewBlock(IDeltaBlocksContext context, byte[] buffer, int offset, SourceBlock block)
			throws IOException, CryptoException;

	/**
	 * Gets the number of the matching stored block and how many source bytes it covers; no bytes
	 * are passed.
	 */
	void handleExistingBlock(IDeltaBlocksContext context, long blockNumber, long numSourceBytes) throws IOException;
}
