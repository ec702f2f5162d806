package com.renrilin.backup.handler;

import com.renrilin.crypto.CryptoException;

/**
 * Restores a file's blocks and keeps the checksum of what it restored, of type C.
 */
public interface IBlockRestoreChecksumTool<C> {

    /**
     * @return the checksum of the file data restored so far
     */
    C getFileChecksum() throws CryptoException;
}
