package com.ixlatra.common;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.cpc.message.CPCLogCopyDoneMessage;
import com.ixlatra.common.cpc.message.CPCLogCopyMessage;
import com.renrilin.io.FileHandle;
import com.renrilin.io.FileUtility;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is the helper class to transfer files from a client to a server.
 *
 */
public class CPCLogCopier {
    private final static Logger log = Logger.getLogger(CPCLogCopier.class.getName());
    /**
     * This pattern prefixes extracted files, so an extract named "client.log" is saved as the
     * formatted time followed by "-client.log".
     */
    private final static String FORMAT = "yyyy_MM_dd_HHmmss";

    public interface CPCLogCopierDone {
        /**
         * Called after a done message, with the extracted file path when an extract name was given
         * and the received archive path otherwise.
         */
        public void handleLogCopierDone(String fileName, long clientGuid, Long ticket);
    }

    private String logsDir;
    private CPCLogCopierDone listener = null;
    /** Output paths whose chunks are arriving and whose done message has not come yet. */
    private final Set<String> receiving = Collections.synchronizedSet(new HashSet<String>());

    /**
     * logsDir and listener stay null, so files land under "<guid>/" relative to the working
     * directory and no listener is called.
     */
    public CPCLogCopier() {
        // For receiveMessage - server side logic
    }

    public CPCLogCopier(String logsDir, CPCLogCopierDone listener) {
        this.logsDir = logsDir;
        this.listener = listener;
    }

    public void sendCopy(final RemotePeer cpc, final File file, final String extractName, final Long ticket,
        final CommandResult result) throws Exception {
        // Known failures go into result rather than being thrown. Only PeerUnavailableException is
        // caught below, so other failures propagate.
        if ((cpc == null) || !cpc.isConnected()) {
            result.setError(CPErrors.Global.CPC_UNAVAILABLE);
            return;
        }

        if (!file.exists()) {
            log.log(Level.WARNING, "Unable to send log zip archive, file doesn't exist. file=" + file.getAbsolutePath());
            result.setSystemError("Unable to send logs, zip archive doesn't exist. file=" + file.getAbsolutePath());
            return;
        }

        FileHandle handle = null;
        try {
            // 256kb send buffer
            final ByteBuffer buf = ByteBuffer.allocate(256 * 1024);
            handle = new FileHandle(file);
            handle.open(false);
            final FileChannel channel = handle.getFileChannel();
            final long len = channel.size();

            // timestamp shared by all chunks of this copy
            final long logTimestamp = System.currentTimeMillis();

            // Each read advances the channel position, so the loop stops once the size measured at
            // the start has been sent. Each message carries the whole 256 KB backing array plus
            // the limit, and the receiver writes only up to that limit.
            while (channel.position() < len) {
                buf.clear();
                channel.read(buf);
                buf.flip();
                cpc.sendMessage(new CPCLogCopyMessage(file.getName(), logTimestamp, buf.array(), buf.limit()));
            }

            // Sent after every chunk. The receiver uses it to end the copy and to name the
            // extracted file from logTimestamp.
            cpc.sendMessage(new CPCLogCopyDoneMessage(file.getName(), logTimestamp, extractName, ticket));

        } catch (PeerUnavailableException e) {
            log.fine("Peer unavailable when sending log copy.");
            result.setError(CPErrors.Global.CPC_UNAVAILABLE);
            return;
        } finally {
            FileHandle.close(handle);
        }
    }

    private String getOutputFilename(final long guid, final long timestamp, final String name) {
        // The time is formatted and joined to the name before baseName is applied, so the file
        // name starts with the yyyy_MM_dd_HHmmss text.
        return (this.logsDir != null ? this.logsDir + "/" : "") + guid + "/"
            + baseName(Time.getTimeString(new Date(timestamp), FORMAT) + name);
    }

    private String getOutputFilename(final long guid, final String name) {
        // Example: logsDir "/logs", guid 42 and name "a/b.gz" give "/logs/42/b.gz".
        return (this.logsDir != null ? this.logsDir + "/" : "") + guid + "/" + baseName(name);
    }

    private static String baseName(final String name) {
        // Keeps only the last path component, so "../x.gz" becomes "x.gz".
        return new File(name).getName();
    }

    public void receiveMessage(final CPCLogCopyMessage message) {
        final RemotePeer remotePeer = message.getRemotePeer();
        if (remotePeer != null) {
            final File gzip = new File(getOutputFilename(remotePeer.getGuid(), message.getFilename()));

            FileHandle handle = null;
            try {
                FileUtility.ensurePath(gzip);
                // add returns true only for a path not yet in the set, so only the first chunk of
                // a copy deletes an older file of that name. Later chunks append to it.
                if (this.receiving.add(gzip.getPath())) {
                    // First chunk of a new copy: drop any archive left by an earlier copy
                    gzip.delete();
                }
                handle = new FileHandle(gzip);
                handle.open(false, true);
                final FileChannel channel = handle.getFileChannel();
                final ByteBuffer buf = ByteBuffer.wrap(message.getData());
                buf.limit(message.getLimit());
                // Starting at the current file length places this chunk after those already
                // written.
                channel.position(gzip.length());
                channel.write(buf);
            } catch (final Exception e) {
                // A failed chunk is logged and not retried, and later chunks still append.
                log.log(Level.WARNING, "Exception writing log copy " + e + ", " + gzip, e);
            } finally {
                FileHandle.close(handle);
            }
        } else {
            log.warning("Remote peer is null when receiving CPC log copy message=" + message);
        }
    }

    public void receiveMessage(final CPCLogCopyDoneMessage message) {
        log.info("Finished receiving client logs. " + message);

        final RemotePeer remotePeer = message.getRemotePeer();
        if (remotePeer != null) {
            final String gzipName = getOutputFilename(remotePeer.getGuid(), message.getFilename());
            // Removing the path means the next copy with this name starts by deleting the file
            // again.
            this.receiving.remove(new File(gzipName).getPath());
            String filename = gzipName;
            if (LangUtils.hasValue(message.getExtractName())) {
                // Unzip the received archive to a timestamped file
                final String output = getOutputFilename(remotePeer.getGuid(), message.getLogTimestamp(),
                    "-" + message.getExtractName());
                filename = output;
                final File gzip = new File(gzipName);

                try {
                    // If no archive arrived, nothing is extracted, yet the listener is still given
                    // the extract file name.
                    if (gzip.exists()) {
                        FileUtility.gunzip(gzip, new File(output));
                        gzip.delete();
                        log.info("Done receiving log file: " + output);
                    }
                } catch (final Exception e) {
                    // A gunzip failure skips the delete, so the archive stays on disk while the
                    // listener still receives the extract name.
                    log.log(Level.WARNING, "Exception unzipping log copy " + e + ", " + gzip, e);
                }
            }
            if (this.listener != null) {
                this.listener.handleLogCopierDone(filename, remotePeer.getGuid(), message.getTicket());
            }
        } else {
            log.warning("Remote peer is null when receiving CPC log copy DONE message=" + message);
        }
    }
}
