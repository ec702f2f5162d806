/*
 * Receives a file from a remote peer into a local output file while the requesting thread blocks
 * until the transfer ends. The constructor prepares and opens the output file. Each data message
 * is then handled under the inherited lock: it is inflated if needed, checked against its
 * checksum, appended to the file, and the waiting thread is signalled. A response message is
 * passed to the superclass handler and ends the transfer. await keeps waiting as long as data
 * keeps arriving, and cleanup closes the file and then either deletes it or copies the source's
 * last-modified time onto it.
 */
package com.ixlatra.common.filetransfer;

import com.ixlatra.common.filetransfer.message.FileTransferDataMessage;
import com.ixlatra.common.filetransfer.message.FileTransferRequestMessage;
import com.ixlatra.common.filetransfer.message.FileTransferResponseMessage;
import com.ixlatra.common.peer.BlockingRequester;
import com.renrilin.backup.save.Duration;
import com.renrilin.crypto.RollingChecksum;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.FileHandle;
import com.renrilin.io.FileUtility;
import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileTransferBlockingRequestor extends BlockingRequester<FileTransferRequestMessage, ResponseMessage> {

    private static final Logger log = Logger.getLogger(FileTransferBlockingRequestor.class.getName());

    private final Stopwatch st = new Stopwatch();
    /**
     * Set after each written block and cleared by the response and error paths, so await can tell
     * a data signal from a final one.
     */
    private boolean receivingData;

    private final File outputFile;
    /**
     * When true, blocks are still decoded and checksum-checked, but nothing is written to disk.
     */
    private final boolean devNullMode;
    private final FileHandle handle;

    private final FileTransferResult result;
    /**
     * Set by stop or by a failed block; once set, later messages are ignored and cleanup deletes
     * the output file.
     */
    private boolean stopped;

    private final Duration duration = new Duration();
    private final Duration waitDuration = new Duration();
    private final Duration writeDuration = new Duration();

    /**
     * Marks the start of the current gap between data messages; it is reset after each block, so
     * waitDuration measures only the time spent waiting for the next block.
     */
    private long waitStartTime = System.currentTimeMillis();

    public FileTransferBlockingRequestor(final RemotePeer recipient, final FileTransferRequestMessage request, final File outputFile, final FileTransferResult result) throws FileTransferException {
        super(recipient, request);
        this.outputFile = outputFile;
        this.devNullMode = SystemProperties.isDevEnv() && (outputFile instanceof FileTransferService.DevNullFile);
        if (devNullMode) {
            log.info("Dev null mode. " + outputFile);
        }
        this.result = result;
        try {
            // The parent path is ensured and any old file removed so the handle starts on an empty
            // file; a failed delete is only logged.
            FileUtility.ensurePath(outputFile);
            if (this.outputFile.exists()) {
                log.info(msg("Output file exists, deleting."));
                if (!outputFile.delete()) {
                    log.info(msg("Failed to delete output file."));
                }
            }
            this.handle = new FileHandle(outputFile);
            this.handle.open(false, true);
        } catch (final Exception e) {
            log.log(Level.WARNING, msg("Exception opening output file. " + e), e);
            throw new FileTransferException(requestMessage.getSourceFile().getPath(), FileTransferErrorCode.DST_IO_ERROR);
        }
    }

    /**
     * Keep waiting as long as data messages keep arriving; returns whether the last wait was signaled.
     */
    @Override
    protected boolean await() throws InterruptedException {
        boolean signaled = false;

        boolean repeat = true;
        while (repeat) {
            repeat = false;

            // The timeout applies to each gap, not the whole transfer. Example: with waitTime
            // 30000 and blocks every 10 s, each data signal clears receivingData and starts a
            // fresh 30 s wait. A signal with receivingData false, or a timeout, ends the loop.
            signaled = lock.await(this.waitTime, TimeUnit.MILLISECONDS);

            if (signaled) {
                if (receivingData) {
                    receivingData = false;
                    repeat = true;
                }
            }
        }
        return signaled;
    }

    /**
     * Override to set the stopped flag which trigers the delete of the output file.
     */
    @Override
    public void stop() {
        // Setting stopped makes receiveMessage drop further messages and makes cleanup delete the
        // partial file.
        super.stop();
        this.stopped = true;
    }

    @Override
    public void receiveMessage(final ResponseMessage responseMessage) {
        // Checked before taking the lock, so a stopped transfer leaves the file untouched.
        if (stopped) {
            log.info(msg("Stopped, ignore message."));
            return;
        }

        try {
            lock.lock();

            if (responseMessage instanceof FileTransferResponseMessage) {
                // Cleared before the superclass handles the response, so await treats this signal
                // as the end rather than another block.
                receivingData = false;
                super.receiveMessage(responseMessage);
                st.stop();
                this.duration.addTimeAndBytes(st.getElapsed(), this.outputFile.length());
                if (log.isLoggable(Level.FINE)) {
                    log.fine(msg("Completed file receive."));
                }
            } else {
                final FileTransferDataMessage dataMsg = (FileTransferDataMessage) responseMessage;

                // get weak checksum
                final int weakChecksum = dataMsg.getWeakChecksum();

                final boolean compressed = dataMsg.isCompressed();

                // get data buffer
                final ByteBuffer dataBuffer = dataMsg.getDataBuffer();

                // Wire bytes are counted before inflating. Example: a 64 KB block compressed to 20
                // KB adds 20 KB to numIOBytes and 64 KB to numSrcBytes.
                final int numMsgBytes = dataBuffer.remaining();
                waitDuration.addTimeAndBytes(System.currentTimeMillis() - waitStartTime, numMsgBytes);
                this.result.numIOBytes(numMsgBytes);

                final ByteBuffer writeBuffer;
                if (compressed) {
                    writeBuffer = CompressUtility.inflate(dataBuffer);
                } else {
                    writeBuffer = dataBuffer;
                }

                // The checksum covers the decompressed bytes; a mismatch throws into the catch
                // below, which stops the transfer.
                final int calculated = RollingChecksum.calculate(writeBuffer);
                if (weakChecksum != calculated) {
                    throw new Exception("Weak checksum FAILED!");
                }

                // Note: use bytes available in decompressed buffer
                final int numSrcBytes = writeBuffer.remaining();
                this.result.numSrcBytes(numSrcBytes);
                final FileChannel channel = handle.getFileChannel();
                if (channel == null) {
                    throw new Exception("Channel CLOSED!");
                }

                if (!devNullMode) {
                    final long start = System.currentTimeMillis();
                    int totalBytesWritten = 0;
                    int bytesWritten;
                    // A channel write may be partial, so writing repeats until the buffer is empty
                    // or a write makes no progress; the total is then compared with the buffer
                    // size.
                    do {
                        bytesWritten = channel.write(writeBuffer);
                        totalBytesWritten = totalBytesWritten + bytesWritten;
                    } while (writeBuffer.hasRemaining() && bytesWritten > 0);
                    this.writeDuration.addTimeAndBytes(System.currentTimeMillis() - start, numSrcBytes);

                    if (totalBytesWritten != numSrcBytes) {
                        throw new DebugRuntimeException(msg("Bytes written DOES NOT MATCH num in buffer - numSrcBytes=" + numSrcBytes + ", totalBytesWritten=" + totalBytesWritten));
                    }
                }

                // Flags the arrival of data before waking await, so its wait restarts instead of
                // returning.
                this.receivingData = true;
                lock.signalAll();
                waitStartTime = System.currentTimeMillis();
            }

        } catch (final Exception e) {
            // Any failure, including a short write, marks the transfer stopped and wakes the
            // waiter with receivingData false, so await returns and cleanup deletes the output
            // file.
            log.log(Level.WARNING, msg("Exception receiving data, stopping file transfer & deleting output file! " + e), e);
            stopped = true;
            this.receivingData = false;
            lock.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Close the output file. If this file transfer was stopped before completion, delete the output file.
     */
    @Override
    protected void cleanup() {
        super.cleanup();
        // The file is closed first, so that it can be deleted on every platform.
        FileHandle.close(handle);
        // A completed transfer keeps its file and takes the source's modification time; a failure
        // to set it is only logged.
        if (this.stopped) {
            log.info(msg("Stopped so deleting output file."));
            outputFile.delete();
        } else if (outputFile.exists()) {
            // Set the last modified date of the file to that of the source file
            final FileItem srcFile = requestMessage.getSourceFile();
            final boolean setLastModified = outputFile.setLastModified(srcFile.getLastModified());
            if (!setLastModified) {
                log.info(msg("Failed to set last mod date. srcFile=" + srcFile));
            }
        }
    }

    /**
     * Every log line carries the transfer id, peer guid, a stopped marker and the current timing
     * counters, so lines from concurrent transfers can be told apart.
     */
    private String msg(final String s) {
        return "FT::C-" + requestMessage.getTransferId() + ", guid=" + recipient.getGuid() + "; "
                + (stopped ? "STOPPED" : "") + "; " + s + "; " + outputFile + ", " + st + ", duration=" + duration + ", waitDuration=" + waitDuration + ", writeDuration=" + writeDuration;
    }

}
