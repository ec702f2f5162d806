/*
 * Adds per-block lookups and a slot count to IBlockManifest for one silo. populateChecksum updates
 * a digest the caller owns rather than returning a value.
 */
package com.renrilin.backup.manifest;

import com.renrilin.hash.MD5Digest;

import java.io.IOException;

/**
 * One silo of a block manifest split across folders: a block manifest over a range of block numbers, as
 * ManifestSiloManager reads and writes it.
 */
public interface IBlockSilo extends IBlockManifest {

    boolean containsBlock(long blockNumber) throws IOException;

    BlockRecord getBlockRecord(long blockNumber) throws IOException;

    long getNumSlots() throws IOException;

    void populateChecksum(MD5Digest md5Digest) throws IOException;
}
