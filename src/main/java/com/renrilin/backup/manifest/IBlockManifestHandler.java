/*
 * Receives the number of each block that a block manifest removes.
 */
package com.renrilin.backup.manifest;

/**
 * Told by a block manifest when it removes a block.
 */
public interface IBlockManifestHandler {

    void blockRemoved(long blockNumber);
}
