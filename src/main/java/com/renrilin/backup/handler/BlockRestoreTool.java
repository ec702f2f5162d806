package com.renrilin.backup.handler;

import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.blowfishj.BlowfishCBCWithPadding;
import com.renrilin.io.CompressionIOException;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Inflater;

/**
 * Tools for restoring backup blocks including, inflate, and decrypt.
 * 
 */
public final class BlockRestoreTool
{

    private static final Logger log = Logger.getLogger(BlockRestoreTool.class.getName());

    /** The initial size to allocate for the buffers */
    private static final int DEFAULT_LOCAL_BUFFER_SIZE = 1024 * 1024;

    // buffer IDs
    /** The ID for the inflate buffer */
    private static final int INFLATE_INDEX = 0;
    /** The ID for the decrypt buffer */
    private static final int DECRYPT_INDEX = 1;

    /** The buffers used for inflating and decrypting restore data */
    private final ByteBuffer[] buffers = new ByteBuffer[2];

    /** The inflater for this restore process */
    private final Inflater inflater = new Inflater();

    /**
     * Inflates data and returns a ByteBuffer containing the inflated data.
     * 
     * @param toInflate The data to inflate.
     * @return A ByteBuffer containing the uncompressed data.
     * @throws CompressionIOException If an exception is thrown during the inflate operation.
     */
    public final ByteBuffer inflate(final ByteBuffer toInflate) throws CompressionIOException
    {
        // Starts a fresh zlib stream for each block. Without it, the inflater would still be
        // finished from the previous call.
        inflater.reset();
        // Reads the backing array from the buffer's position, so toInflate must be array-backed.
        // Its position is not advanced.
        inflater.setInput(toInflate.array(), toInflate.position(), toInflate.remaining());
        ByteBuffer result = null;
        int rem = 0;
        int resultLength = 0;
        int offset = 0;
        try
        {
            // Loops only while compressed input remains, which the code takes to mean the previous
            // pass filled the output buffer. Empty input never enters the loop and fails the
            // finished check below.
            while ((rem = inflater.getRemaining()) > 0)
            {
                // On the first pass the buffer is at least 1 MiB. For example, 1,000 input bytes
                // ask for 4,000 but get 1,048,576.
                if (result == null)
                {
                    // start with at least 4 times rem
                    result = getInflateBuffer(rem << 2);
                    offset = 0;
                }
                else
                {
                    // Need to expand, but save offset
                    offset = result.capacity();
                    // grow to double the capacity

                    result = expandInflateBuffer(offset << 1);
                }
                // On a later pass, offset is the old capacity and the buffer has doubled (for
                // example offset 1 MiB in a 2 MiB buffer), so new output is appended after the
                // bytes already written.
                resultLength += inflater.inflate(result.array(), offset, result.capacity() - offset);
            }
            // Input can be used up without reaching the end of the stream, for example in a
            // truncated block. That is reported as an error rather than returning partial data.
            if (!inflater.finished())
            {
                throw new Exception("Inflate DID NOT FINISH! resultLength=" + resultLength);
            }
            // set the limit for returning this data to the caller
            result.limit(resultLength);
        }
        catch (Exception e)
        {
            // Wraps every failure, including a DataFormatException from inflate and the
            // unfinished-stream case, together with the loop state for diagnosis.
            throw new CompressionIOException("IOException in BackupHandler.inflate - rem=" + rem + ", resultLength="
                    + resultLength + ", offset=" + offset + ", input=" + toInflate + ", result=" + result + ", " + this,
                    e);
        }
        // The result is the shared inflate buffer, with position 0 and limit at the inflated
        // length. The next inflate call overwrites it.
        return result;
    }

    /**
     * Decrypts the specified data buffer with the specified cipher and returns a new ByteBuffer with the result, using a
     * local buffer for the result. This buffer should not be stored outside of the scope of the restore process since
     * the local buffers are reused.
     * 
     * @param cipher The cipher to use to decrypt.
     * @param toDecrypt The data to decrypt.
     * @return A ByteBuffer with the result.
     * @throws BlowfishCBCWithPadding.InvalidPaddingException If the decrypt operation throws a padding exception.
     * @throws CryptoException On any other crypto exception.
     */
    public final ByteBuffer decrypt(final ICipherPair cipher, final ByteBuffer toDecrypt)
            throws BlowfishCBCWithPadding.InvalidPaddingException, CryptoException
    {
        final int inputLength = toDecrypt.remaining();
        final int outputSize = cipher.getDecryptOutputSize(inputLength);
        final ByteBuffer output = getDecryptBuffer(outputSize);
        // Position is 0 here because getBuffer clears the buffer, which is why numBytes can be
        // used directly as the limit.
        final int outPos = output.position();
        final int numBytes = cipher.decrypt(toDecrypt, output);
        output.position(outPos); // reset the position
        try
        {
            // limit rejects a negative count or one above the capacity. The rethrow adds the sizes
            // involved.
            output.limit(numBytes);
        }
        catch (RuntimeException e)
        {
            throw new RuntimeException("Decrypt output limit Exception! DEBUG INFO: toDecrypt=" + toDecrypt
                    + ", inputLength=" + inputLength + ", outputSize=" + outputSize + ", output=" + output
                    + ", numBytes=" + numBytes, e);
        }
        // Decrypt and inflate use separate buffers, so inflating this result does not overwrite
        // its own input.
        return output;
    }

    /**
     * Get the buffer for inflate operations of the specified initial size.
     * 
     * @param size The initial size of the buffer.
     * @return The buffer to use.
     */
    private final ByteBuffer getInflateBuffer(final int size)
    {
        return getBuffer(INFLATE_INDEX, size);
    }

    /**
     * Expands the current buffer to the specified size and returns the expanded buffer. The result may be a completely
     * new buffer with the expanded size, or the same buffer in which the capacity was increased.
     * 
     * @param size The size for the new buffer.
     * @return The new buffer.
     */
    private final ByteBuffer expandInflateBuffer(final int size)
    {
        return expandBuffer(INFLATE_INDEX, size);
    }

    /**
     * Get the buffer for decrypt operations of the specified initial size.
     * 
     * @param size The initial size of the buffer.
     * @return The buffer to use.
     */
    private final ByteBuffer getDecryptBuffer(final int size)
    {
        return getBuffer(DECRYPT_INDEX, size);
    }

    /**
     * Get the buffer with the specified index. If one doesnt exist, it will be created with the specified initial size.
     */
    private final ByteBuffer getBuffer(final int index, final int size)
    {
        ByteBuffer buf = buffers[index];
        // re-allocate buffer for larger incoming file size
        if (buf == null || buf.capacity() < size)
        {
            if (log.isLoggable(Level.FINER))
                log.finer("Env buffer[" + index + "] "
                        + (buf == null ? "doesn't exist" : "isn't large enough for size=" + size + ", buf=" + buf));
            buf = ByteBuffer.allocate(Math.max(DEFAULT_LOCAL_BUFFER_SIZE, size));
            buffers[index] = buf;
        }
        // Buffers only grow and are at least 1 MiB. clear resets position and limit but leaves the
        // old bytes in place.
        buf.clear();
        return buf;
    }

    /**
     * Grows the buffer at index to at least size while keeping its contents and position.
     */
    private final ByteBuffer expandBuffer(final int index, final int size)
    {
        final ByteBuffer buf = buffers[index];
        if (buf != null)
        {
            final ByteBuffer old = buf;
            final ByteBuffer neW = getBuffer(index, size);
            // getBuffer returns the same buffer when it is already large enough. Only a newly
            // allocated one needs the old bytes copied in.
            if (old != neW)
            { // grew, need to move any data from old to new
                final int pos = old.position();
                // Copies from the old position to its limit, which after clear is the whole old
                // capacity.
                neW.put(old); // returns with position set to capacity
                neW.position(pos);
            }
            return neW;
        }
        else
        {
            return getBuffer(index, size);
        }
    }

    /**
     * Close the tool, ending the inflater.
     */
    public final void close()
    {
        // Releases the inflater's native resources. inflate must not be called after this.
        inflater.end();
    }

}
