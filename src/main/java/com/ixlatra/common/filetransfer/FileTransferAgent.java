/*
 * Server side of the file copy: it answers listing and file requests from a remote peer out of
 * named module directories. startUp routes the session's IFileTransferMessage traffic to a proxy
 * built on this agent. Each request is turned into a work item on the service's queue, so the
 * reply is produced by whatever runs that queue rather than on the receiving call. A listing reply
 * describes the requested item and its non-excluded direct children; a file request streams the
 * file as a series of data replies and then sends a final response saying whether it completed.
 * One rate counter is shared by all transfers on this agent and appears in every log line.
 */
package com.ixlatra.common.filetransfer;

import com.ixlatra.common.filetransfer.message.FileListingRequestMessage;
import com.ixlatra.common.filetransfer.message.FileListingResponseMessage;
import com.ixlatra.common.filetransfer.message.FileTransferDataMessage;
import com.ixlatra.common.filetransfer.message.FileTransferRequestMessage;
import com.ixlatra.common.filetransfer.message.FileTransferResponseMessage;
import com.ixlatra.common.filetransfer.message.IFileTransferMessage;
import com.renrilin.backup.save.Duration;
import com.renrilin.crypto.RollingChecksum;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.FileHandle;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.utils.Counter;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One instance serves the sessions passed to its startUp.
 */
public class FileTransferAgent implements IPeerAgent {
    private static final Logger log = Logger.getLogger(FileTransferAgent.class.getName());

    private final FileTransferService service;
    private final MessageReceiverProxy proxy;
    /**
     * Fed with the byte count of every data block sent and printed at the end of each log message.
     */
    private final Counter counter;
    /**
     * Optional; notified after each file is fully sent.
     */
    private IHandler handler;

    FileTransferAgent(FileTransferService service) {
        this.proxy = new MessageReceiverProxy(this);
        this.counter = new Counter(1000L, 10);
        this.service = service;
    }

    @Override
    public void startUp(Session session) throws AgentStartUpException {
        try {
            // Any failure while registering, even an Error, is wrapped in AgentStartUpException.
            session.setMessageReceiver(proxy, IFileTransferMessage.class);
        } catch (final Throwable e) {
            throw new AgentStartUpException("FileTransferAgent.startUp exception! " + session + ", " + e, e);
        }
    }

    @Override
    public void tearDown(Session session) throws AgentTearDownException {
        // Empty
    }

    /**
     * A handler will be notified when a file is sent.
     */
    public void setHandler(IHandler handler) {
        this.handler = handler;
    }

    /**
     * Builds the response on the queued work item: an unknown module gives MODULE_NOT_FOUND, and a
     * missing path or one with ".." gives FILE_NOT_FOUND.
     */
    public void receiveMessage(final FileListingRequestMessage message) {
        final RemotePeer peer = message.getRemotePeer();
        final Session session = message.getSession();
        final long transferId = message.getTransferId();
        final String moduleName = message.getModuleName();
        final String sourcePath = message.getSourcePath();

        // Request fields are read into finals first so the anonymous work item can use them when
        // it runs later.
        service.enqueueTransferWork(new AFileTransferWork("FileListingRequest", session, transferId) {
            @Override
            public void performWork() {
                try {
                    FileListingResponseMessage response = new FileListingResponseMessage(
                            service.getProtocolVersion(), transferId);
                    final FileTransferService.Module module = service.getModule(moduleName);
                    if (module != null) {
                        final File moduleDir = module.getDirectory();
                        File localFile = getLocalFile(moduleDir, sourcePath);
                        // getLocalFile returns null for paths with "..", so such a request takes
                        // the same branch as a missing file.
                        boolean exists = localFile != null && localFile.exists();
                        if (exists) {
                            final FileItem requested = getFileItem(moduleDir, localFile);
                            final FileListing fileListing = new FileListing(moduleName, requested);
                            // Only direct children are listed; the client asks for deeper levels
                            // with one listing request per directory.
                            if (requested.isDirectory()) {
                                final File[] children = localFile.listFiles();
                                if (children != null && children.length > 0) {
                                    for (File child : children) {
                                        // Excluded children are left out of the listing, so a
                                        // client using the Delete option removes its local copies
                                        // of them.
                                        if (!module.isExcluded(child)) {
                                            fileListing.addChild(getFileItem(moduleDir, child));
                                        }
                                    }
                                }
                            }
                            response.setFileListing(fileListing);
                        } else {
                            log.warning(msg(transferId, peer, "Src File NOT found for localFile=" + localFile
                                    + ", moduleName=" + moduleName + ", sourcePath=" + sourcePath));
                            response.addError(FileTransferErrorCode.FILE_NOT_FOUND);
                        }
                    } else {
                        log.warning(msg(transferId, peer, "Module NOT found for moduleName=" + moduleName));
                        response.addError(FileTransferErrorCode.MODULE_NOT_FOUND);
                    }
                    // A reply is sent for the success and every error-code case; only a thrown
                    // exception skips it.
                    message.reply(response);
                } catch (Throwable e) {
                    // A MessageException is logged briefly and anything else with a full stack
                    // trace; either way the session is closed, which ends all traffic on it.
                    if (e instanceof MessageException) {
                        log.warning(msg(transferId, peer, "MessageException in file listing. sourcePath= " + sourcePath
                                + ", e=" + e));
                    } else {
                        DebugException d = new DebugException(
                                msg(transferId, peer, "Exception in file listing...closing. sourcePath= "
                                        + sourcePath + ", e=" + e), e);
                        log.log(Level.WARNING, d.getMessage(), d);
                    }
                    message.getSession().close();
                }
            }
        });

    }

    /**
     * The item's path is the absolute path with the module directory's absolute path cut off the
     * front. Example: module "/data/m" and file "/data/m/x/y.txt" give "/x/y.txt", keeping the
     * leading separator. The file must lie under the module directory for the cut to be correct.
     */
    private FileItem getFileItem(final File moduleDirectory, final File srcFile) {
        String dirPath = moduleDirectory.getAbsolutePath();
        String srcPath = srcFile.getAbsolutePath();
        String relPath = srcPath.substring(dirPath.length());
        return new FileItem(relPath, srcFile.isDirectory(), srcFile.lastModified(), srcFile.length());
    }

    /**
     * Sends the file as data replies and then a final response; completed stays false on every
     * error branch.
     */
    public void receiveMessage(final FileTransferRequestMessage message) {
        final RemotePeer peer = message.getRemotePeer();
        final Session session = message.getSession();
        final long transferId = message.getTransferId();
        final String moduleName = message.getModuleName();
        final FileItem sourceFile = message.getSourceFile();

        service.enqueueTransferWork(new AFileTransferWork("FileTransferRequest", session, transferId) {
            @Override
            public void performWork() {
                try {
                    boolean completed = false;
                    final FileTransferResponseMessage response = new FileTransferResponseMessage(
                            service.getProtocolVersion(), transferId);
                    final FileTransferService.Module module = service.getModule(moduleName);
                    if (module != null) {
                        final File moduleDir = module.getDirectory();
                        File localFile = getLocalFile(moduleDir, sourceFile.getPath());
                        boolean exists = localFile != null && localFile.exists();
                        if (exists) {
                            if (localFile.isFile()) {
                                try {
                                    // IOException from sendFile becomes IO_EXCEPTION in the
                                    // response, while a MessageException goes on to the outer
                                    // catch and closes the session.
                                    completed = sendFile(message, peer, module, sourceFile, localFile);
                                } catch (IOException e) {
                                    log.warning(msg(transferId, peer, "IOException transferring file - srcFile="
                                            + localFile + ", " + e));
                                    response.addError(FileTransferErrorCode.IO_EXCEPTION);
                                }
                            } else {
                                log.warning(msg(transferId, peer, "Src File NOT a normal file - srcFile="
                                        + localFile));
                                response.addError(FileTransferErrorCode.NOT_A_FILE);
                            }
                        } else {
                            log.warning(msg(transferId, peer, "Src File NOT found for srcFile=" + localFile));
                            response.addError(FileTransferErrorCode.FILE_NOT_FOUND);
                        }
                    } else {
                        log.warning(msg(transferId, peer, "Module NOT found for moduleName=" + moduleName));
                        response.addError(FileTransferErrorCode.MODULE_NOT_FOUND);
                    }
                    // The final response is sent after all data blocks, and its completed flag
                    // tells the client whether the whole file went out.
                    response.setCompleted(completed);
                    message.reply(response);
                } catch (Throwable e) {
                    if (e instanceof MessageException) {
                        log.warning(msg(transferId, peer, "MessageException in file transfer. sourceFile= "
                                + sourceFile + ", e=" + e));
                    } else {
                        DebugException d = new DebugException(msg(transferId, peer,
                                "Exception in file transfer...closing. sourceFile= " + sourceFile + ", e=" + e), e);
                        log.log(Level.WARNING, d.getMessage(), d);
                    }
                    message.getSession().close();
                }
            }
        });

    }

    /**
     * Returns true once every block has been sent; read, compression and send failures propagate
     * as exceptions.
     */
    private boolean sendFile(final FileTransferRequestMessage message, final RemotePeer peer,
            final FileTransferService.Module module, final FileItem sourceFile, final File localFile)
            throws IOException, MessageException {
        final long transferId = message.getTransferId();
        final boolean compressed = message.isCompressed();
        boolean completed = false;
        FileHandle handle = null;
        try {
            final ThrottlerManager.ThrottlerInstance throttler = module.getThrottler();
            final Stopwatch st = new Stopwatch();
            final boolean siteLocal = peer.getSession().isSiteLocal();
            // The block size, which also sets the buffer size, depends on whether the session is
            // site-local.
            final int blockSize = module.getBlockSize(siteLocal);
            if (log.isLoggable(Level.FINE)) {
                log.fine(msg(transferId, peer, "Starting file transfer. " + (compressed ? "compressed, " : "")
                        + sourceFile + ", " + localFile + ", throttler=" + throttler + ", siteLocal=" + siteLocal
                        + ", blockSize=" + blockSize));
            }

            Duration duration = new Duration();
            Duration readDuration = new Duration();
            Duration sendDuration = new Duration();
            long overallStart = System.currentTimeMillis();
            int numRead;
            long len;

            // used to read from local file
            ByteBuffer buf = ByteBuffer.allocate(blockSize);
            // DevNull handling applies only when both the dev environment is on and the file is a
            // DevNullFile; otherwise the file is read from disk.
            boolean devNullMode = SystemProperties.isDevEnv() && localFile instanceof FileTransferService.DevNullFile;
            if (!devNullMode) {
                handle = new FileHandle(localFile);
                handle.open(false);
                FileChannel channel = handle.getFileChannel();
                // The size is taken once here, so bytes appended to the file after this point are
                // not sent.
                len = channel.size();
                // read this file and send it, one block per message
                int readZero = 0;
                // Each pass reads at most one block and sends it as one message; for example a
                // 10000-byte file with a 4096-byte block goes out as 4096, 4096 and 1808 bytes.
                while (channel.position() < len) {
                    buf.clear();
                    long start = System.currentTimeMillis();
                    numRead = channel.read(buf);
                    readDuration.addTimeAndBytes(System.currentTimeMillis() - start, numRead);
                    // A -1 result ends the loop early; the method still goes on to report the
                    // transfer as completed.
                    if (numRead == -1) {
                        log.info(msg(transferId, peer, "Read -1 from channel, ending transfer. " + st + ", "
                                + sourceFile + ", " + localFile));
                        break;
                    }
                    // readZero is never reset after a good read, so the tenth zero-byte read
                    // anywhere in the file aborts the send.
                    if (numRead == 0) {
                        if (++readZero >= 10) {
                            throw new DebugRuntimeException("Read zero more than 10 times, aborting send");
                        }

                        // delay before retrying so an empty read doesn't spin the CPU
                        log.warning(msg(transferId, peer, "Read zero bytes, delay 100. #readZero=" + readZero));
                        ThreadUtils.delay(100);
                        continue;
                    }
                    // flip limits the buffer to the bytes just read, so a short last block sends
                    // only its real bytes.
                    buf.flip();
                    sendBlock(message, throttler, sendDuration, numRead, buf);
                } // while read
            } else {
                // Dev mode for testing large/fast file transfer, just resend the same buffer until len is reached.
                len = localFile.length();
                log.info("Sending DevNull file " + localFile + ", len=" + len);
                long total = 0;
                while (total < len) {
                    sendBlock(message, throttler, sendDuration, blockSize, buf);
                    total += blockSize;
                    // rewind resets the position so the same buffer can be sent again.
                    buf.rewind();
                }
            }
            completed = true;
            duration.addTimeAndBytes(System.currentTimeMillis() - overallStart, len);
            if (log.isLoggable(Level.FINE)) {
                log.fine(msg(transferId, peer,
                        "Completed file transfer. " + st + ", " + sourceFile + ", " + localFile + ", duration="
                                + duration + ", readDuration=" + readDuration + ", sendDuration=" + sendDuration));
            }
            // The handler is called only after the last block is sent and before the file handle
            // is closed.
            if (handler != null) {
                handler.fileSent(localFile);
            }
        } finally {
            // Runs on every exit, including exceptions; in dev-null mode no handle was opened and
            // handle is still null here.
            FileHandle.close(handle);
        }
        return completed;
    }

    /**
     * Sends one block as a FileTransferDataMessage reply to the original request, so data and the
     * final response share the same request id.
     */
    private void sendBlock(final FileTransferRequestMessage message,
            final ThrottlerManager.ThrottlerInstance throttler, final Duration sendDuration, final int numRead,
            final ByteBuffer buf) throws CompressionIOException, MessageException {
        final long requestId = message.getRequestId();
        final long transferId = message.getTransferId();
        final boolean compressed = message.isCompressed();

        // update counters
        counter.add(numRead, System.currentTimeMillis());

        // weak checksum is calculated on the uncompressed data
        final int weakChecksum = RollingChecksum.calculate(buf);

        // compress the data if requested
        final ByteBuffer sendBuf;
        // With compression the message carries the deflated copy; the checksum and byte counts
        // still refer to the original block.
        if (compressed) {
            sendBuf = CompressUtility.deflate(buf);
        } else {
            sendBuf = buf;
        }
        // this message (even if buf is not full) includes all bytes in buf
        long start = System.currentTimeMillis();
        message.reply(new FileTransferDataMessage(service.getProtocolVersion(), requestId, transferId, compressed,
                weakChecksum, sendBuf));
        sendDuration.addTimeAndBytes(System.currentTimeMillis() - start, numRead);
        // Throttling happens after each block is sent, so each throttle pause comes between one
        // block and the next.
        if (throttler != null) {
            throttler.throttle();
        }
    }

    /**
     * Server log prefix with transfer id and peer guid, ending with the shared rate counter.
     */
    private String msg(long transferId, RemotePeer peer, String s) {
        return "FT::Server-tid=" + transferId + ", guid=" + peer.getGuid() + "; " + s + "; " + counter;
    }

    /**
     * Returns null for any path with a ".." segment, so a requested path cannot climb above the
     * module directory through "..".
     */
    private static File getLocalFile(final File moduleDir, final String sourcePath) {
        if (hasParentReference(sourcePath)) {
            return null;
        }
        // The module path and the request path are joined with "/"; a request path that already
        // starts with a separator gives a double separator.
        final String absPath = moduleDir.getPath() + "/" + sourcePath;
        if (FileTransferService.DevNullFile.isDevNull(sourcePath)) {
            FileTransferService.DevNullFile nullFile = new FileTransferService.DevNullFile(absPath);
            log.info("DEV NullFile. " + nullFile + ", len=" + nullFile.length());
            return nullFile;
        }
        return new File(absPath);
    }

    /**
     * Same segment test as the client: a segment exactly equal to "..", split on forward or back
     * slashes, makes it true; null is false.
     */
    private static boolean hasParentReference(final String path) {
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Notifies a handler that a file was sent.
     */
    public interface IHandler {
        public void fileSent(File file);
    }

}
