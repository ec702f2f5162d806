package com.renrilin.io;

/**
 * A cache of file blocks that the strategies of several DataFiles share (one per block manifest, shared by its
 * silos). Made by IOStrategyFactory.createCache.
 */
public interface IBlockCache {

	/** Drop every cached block. */
	void resetCache();
}
