/*
 * Defines the read-only view of a stored block that restore code works with, whatever archive
 * format the block came from.
 */
package com.renrilin.backup.restore;

import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;

/**
 * A stored block as a restore reads it: its number, type (see BlockType), the stored bytes and the checksums of the
 * stored and of the source bytes.
 */
public interface RestorableBlock {

	long getBlockNumber();

	byte getType();

	ByteBuffer getDataBuffer();

	MD5Value getBackupChecksum();

	MD5Value getSourceStrongChecksum();
}
