package com.renrilin.backup.handler;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.manifest.BlockType;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.blowfishj.BlowfishCBCWithPadding;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressionIOException;
import com.twmacinta.util.MD5;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contains shared tools for restoring data blocks in each restore handler.
 * 
 */
public final class RestoreTool
{

    private final static Logger log = Logger.getLogger(RestoreTool.class.getName());

    private final String id;

    private final BlockRestoreTool blockRestoreTool;

    /**
     * The ciphers for this restore tools.
     */
    private final BackupCiphers ciphers;

    /**
     * fileMd5 accumulates across blocks until init is called. blockMd5 is re-initialised for each
     * block.
     */
    private final MD5 fileMd5 = new MD5();
    
    private final MD5 blockMd5 = new MD5();

    public RestoreTool(String id, BlockRestoreTool blockRestoreTool, BackupCiphers ciphers)
    {
        this.id = id;
        this.blockRestoreTool = blockRestoreTool;
        this.ciphers = ciphers;
    }

    public BackupCiphers getCiphers()
    {
        return ciphers;
    }

    /**
     * Must run before the first block of each file, otherwise getFileMd5 also covers earlier data.
     */
    public void init()
    {
        fileMd5.init();
    }
    
    private final void updateFileMd5(ByteBuffer data)
    {
        fileMd5.update(data.array(), data.position(), data.remaining());
    }
    
    public final MD5Value getFileMd5()
    {
        MD5Value result = new MD5Value(fileMd5.getValue());
        return result;
    }
    
    /**
     * Reads through the backing array without moving the buffer's position, so the same data can
     * still be decrypted or uncompressed afterwards.
     */
    private final MD5Value getBlockMd5(ByteBuffer data)
    {
        blockMd5.init();
        blockMd5.update(data.array(), data.position(), data.remaining());
        return new MD5Value(blockMd5.getValue());
    }

    /**
     * Restores the specified backup data to a byte buffer.
     * 
     * @param backupData The backup data to restore.
     * @param blockHandler The handler deciding which checksums to validate and receiving failures, may be null.
     * @param checksumFile True to add the restored data to the file checksum.
     * @return A ByteBuffer containing the uncompressed data.
     * @throws BlockChecksumFailedException If the source checksum validation fails.
     * @throws CryptoException If backupData is encrypted and it could not be decrypted with the available ciphers.
     * @throws CompressionIOException If inflate fails on the data.
     */
    final public ByteBuffer restoreBackupData(final BackupData backupData, final RestoreBlockHandler blockHandler,
            final boolean checksumFile) throws BlockChecksumFailedException, CryptoException, CompressionIOException,
            IOException
    {
        ICipherPair cipher = null;
        final boolean compressed;
        final boolean encrypted;
        final byte type = backupData.getType();
        // Type -1 marks a block with no known type. It is treated as compressed and encrypted with
        // the default 128-bit cipher pair.
        if (type == -1)
        {
            if (finer()) log.finer(msg("Unknown handler id, must use 128 bit cipher for " + backupData));
            compressed = true;
            encrypted = true;
            cipher = ciphers.getDefaultCipherPair128();
        }
        else
        {
            compressed = BlockType.isCompressSet(type);
            encrypted = BlockType.isEncryptionEnabled(type);
            if (encrypted)
            {
                final BackupCiphers.CipherCode cipherCode = BlockType.getCipherCode(type);
                cipher = ciphers.getCipherPair(cipherCode);
            }
        }

        ByteBuffer data = backupData.getDataBuffer();
        
        // validate backup block checksum
        if (blockHandler != null && blockHandler.isValidateBackupChecksum() && (encrypted || compressed))
        {
            // The backup checksum covers the stored bytes, so it is checked before decrypting.
            // Blocks that are neither encrypted nor compressed skip it.
            final MD5Value testBackupChecksum = getBlockMd5(data);
            if (!backupData.getBackupChecksum().equals(testBackupChecksum))
                blockHandler.backupBlockChecksumFailed(backupData, testBackupChecksum);
        }
        
        // At most two passes. A padding or inflate failure with a Blowfish448 cipher switches once
        // to the default 128-bit pair, and retried makes any second failure rethrow.
        boolean retry = false;
        boolean retried = false;
        try
        {
            do
            {
                if (retry)
                {
                    retried = true;
                    retry = false;
                    data = backupData.getDataBuffer();
                }
                try
                {
                    // decrypt if necessary 
                    if (encrypted) data = blockRestoreTool.decrypt(cipher, data.duplicate());
                    // uncompress if necessary
                    if (compressed) data = uncompress(data);
                }
                catch (BlowfishCBCWithPadding.InvalidPaddingException e)
                {
                    if (encrypted && cipher instanceof Blowfish448 && !retried)
                    {
                        log.fine(msg("InvalidPaddingException! Trying 128 bit cipher for " + backupData + ", " + e));
                        retry = true;
                        cipher = ciphers.getDefaultCipherPair128();
                    }
                    else throw e;
                }
                catch (CompressionIOException e)
                {
                    if (encrypted && cipher instanceof Blowfish448 && !retried)
                    {
                        log.fine(msg("CompressionIOException! Trying 128 bit cipher for " + backupData + ", " + e));
                        retry = true;
                        cipher = ciphers.getDefaultCipherPair128();
                    }
                    // --------------------------------------------------------------
                    // Blocks of unknown type may not be compressed at all; accept
                    // them when the decrypted data matches the source checksum
                    // --------------------------------------------------------------
                    else if (type == -1)
                    {
                        // Checks the bytes as they stand after decrypt. If their checksum matches
                        // the source, the block is returned without inflating.
                        blockMd5.init();
                        blockMd5.update(data.array(), data.position(), data.remaining());
                        final MD5Value testSourceChecksum = new MD5Value(blockMd5.getValue());
                        if (backupData.getSourceStrongChecksum().equals(testSourceChecksum))
                        {
                            log.fine(msg("CompressionIOException! Matches without inflating! " + backupData + ", " + e));
                        }
                        else throw e;
                    }
                    // --------------------------------------------------------------
                    else throw e;
                }
            }
            while (retry && !retried);
        }
        catch (final CryptoException e)
        {
            // The handler is told of the failure, but the exception is always rethrown.
            if (blockHandler != null) blockHandler.restoreDecryptFailed(backupData, e);
            throw e;
        }
        catch (final CompressionIOException e)
        {
            if (blockHandler != null) blockHandler.restoreInflateFailed(backupData, e);
            throw e;
        }

        // validate source block checksum
        if (blockHandler != null && blockHandler.isValidateSourceChecksum())
        {
            // Checked on the final restored bytes, after decrypt and uncompress.
            MD5Value testSourceChecksum = getBlockMd5(data);

            if (!backupData.getSourceStrongChecksum().equals(testSourceChecksum))
            {
                boolean ok = false;
                // attempt uncompress for metadata block that hasn't yet been compressed
                if (!compressed)
                {
                    // A block not flagged as compressed may still hold compressed data. Any
                    // failure here, even an Error, falls back to the normal checksum failure.
                    try
                    {
                        data = uncompress(data);
                        testSourceChecksum = getBlockMd5(data);
                        if (backupData.getSourceStrongChecksum().equals(testSourceChecksum))
                        {
                            ok = true;
                        }
                    }
                    // on ANY exception, just fail the checksum as usual
                    catch (final Throwable e)
                    {
                        log.fine(msg("Failed to uncompress potential LEGACY metadata! " + backupData + ", " + e));
                    }
                }
                // The default handler throws. An override that returns lets the block be returned
                // despite the mismatch.
                if (!ok) blockHandler.sourceBlockChecksumFailed(backupData, testSourceChecksum);
            }
        }

        if (checksumFile)
        {
            // Added after validation, so the file checksum covers exactly the bytes handed back.
            updateFileMd5(data);
        }

        // May be the shared decrypt or inflate buffer, which the next block overwrites.
        return data;
    }

    /**
     * Uncompresses the specified data, determining if it is GZIP or INFLATE run through and using the appropriate
     * uncompression method.
     */
    private final ByteBuffer uncompress(final ByteBuffer toUncompress) throws IOException
    {
        ByteBuffer result = null;
        
        // attempt to uncompress GZIP data
        if (CompressUtility.isGzip(toUncompress))
        {
            try
            {
                // GZIP output comes back in a new array. Only inflate output lives in the shared
                // inflate buffer.
                result = ByteBuffer.wrap(CompressUtility.uncompress(toUncompress.array(), toUncompress.position(),
                        toUncompress.remaining()));
            }
            catch (CompressionIOException e)
            {
                // Hmmm, somehow inflate data passed muster as GZIP, but isn't valid, so just try
                // inflate the data
                log.warning(msg("CompressionIOException using GZIP unzip, trying inflate! " + e.getCause()));
            }
        }
        
        // Reached when the data is not GZIP or when GZIP decoding failed.
        if (result == null)
        {
            result = blockRestoreTool.inflate(toUncompress);
        }

        return result;
    }

    private static final boolean finer()
    {
        return log.isLoggable(Level.FINER);
    }

    private final String msg(String msg)
    {
        // Adds the tool id so log lines can be traced to a handler.
        return msg + "; " + this;
    }

    @Override
    public String toString()
    {
        return "RestoreTool[" + id + "]";
    }

    /**
     * A handler, to be extended by the client, that decides which checksums to validate and receives restore failures.
     * 
     */
    public static class RestoreBlockHandler
    {

        private final boolean validateBackupChecksum;

        private final boolean validateSourceChecksum;

        public RestoreBlockHandler(final boolean validateBackupChecksum, final boolean validateSourceChecksum)
        {
            this.validateBackupChecksum = validateBackupChecksum;
            this.validateSourceChecksum = validateSourceChecksum;
        }

        /** True to verify the backup checksum of the stored block data */
        public final boolean isValidateBackupChecksum()
        {
            return validateBackupChecksum;
        }

        /** True to verify the source checksum of the restored block data */
        public final boolean isValidateSourceChecksum()
        {
            return validateSourceChecksum;
        }

        /** Called when the backup block checksum fails validation */
        public void backupBlockChecksumFailed(final BackupData backupData,
                final MD5Value testChecksum) throws BlockChecksumFailedException
        {
            // By default a checksum mismatch aborts the block. Subclasses may override this to
            // record the mismatch instead.
            throw new BlockChecksumFailedException("RestoreTool: Backup checksum failed. " + backupData + ", checksum="
                    + testChecksum);
        }

        /** Called when the source block checksum fails validation */
        public void sourceBlockChecksumFailed(final BackupData backupData,
                final MD5Value testChecksum) throws BlockChecksumFailedException
        {
            throw new BlockChecksumFailedException("RestoreTool: Source checksum failed. " + backupData + ", checksum="
                    + testChecksum);
        }

        /**
         * A no-op by default. restoreBackupData rethrows the exception after this call.
         */
        public void restoreDecryptFailed(final BackupData backupData, final CryptoException e)
        {
        }

        public void restoreInflateFailed(final BackupData backupData, final CompressionIOException e)
        {
        }

    }

    public static final class BlockChecksumFailedException extends Exception
    {
        private static final long serialVersionUID = -8281420972088231327L;

        public BlockChecksumFailedException(String message)
        {
            super(message);
        }
    }

}
