/*
 * Lets a BlockLookupCache read block records without knowing how the manifest is stored. Blocks
 * can be fetched by block number or by record number, and checkOpen throws once the data file is
 * closed.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.DataFileClosedException;

import java.io.File;
import java.io.IOException;

/**
 * The block manifest behind a BlockLookupCache: the cache is filled from its records and checks a match against it.
 */
public interface IBlockLookupCacheDelegate {

    File getPath();

    void checkOpen() throws DataFileClosedException;

    long getNumRecords() throws IOException;

    SourceBlock getSourceBlock(long blockNumber) throws IOException;

    SourceBlock getSourceBlockForRecordNum(long recordNum) throws IOException;
}
