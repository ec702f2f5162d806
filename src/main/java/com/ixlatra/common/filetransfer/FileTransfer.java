/*
 * Client side of a pull-style file copy from a remote peer into a local path. execute first asks
 * the peer for a listing of the source path. For a single file it copies that file; for a
 * directory it walks the listing recursively, creating local subdirectories, copying files and
 * fetching each sub-listing in turn. Each request is sent through a blocking requester kept in a
 * field so stop can cancel the one in flight. The Delete option removes local entries that the
 * remote listing lacks, and Compress asks for compressed data blocks. Counts, listings and byte
 * totals gather in a FileTransferResult created by execute.
 */
package com.ixlatra.common.filetransfer;

import com.ixlatra.common.filetransfer.message.FileListingRequestMessage;
import com.ixlatra.common.filetransfer.message.FileListingResponseMessage;
import com.ixlatra.common.filetransfer.message.FileTransferRequestMessage;
import com.ixlatra.common.filetransfer.message.FileTransferResponseMessage;
import com.ixlatra.common.peer.BlockingRequester;
import com.renrilin.io.FileUtility;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds one transfer's settings; execute is called once and runs every request on the calling
 * thread, one after another.
 */
public class FileTransfer {
    private static final Logger log = Logger.getLogger(FileTransfer.class.getName());

    private final byte protocolVersion;
    private final long transferId;
    private final RemotePeer peer;
    private final String moduleName;
    private final String srcPath;
    private final File dstPath;
    private final long dataWaitTime;
    private final Level level;

    /**
     * Null entries passed to the constructor are dropped, so an empty or all-null varargs array
     * leaves no options set.
     */
    private final Set<FileTransferOption> options = EnumSet.noneOf(FileTransferOption.class);

    /**
     * Created at the start of execute; the listing and transfer steps all add to it.
     */
    private FileTransferResult result;
    /**
     * Replaced by each new request, so it always refers to the most recent listing or file
     * request; it stays null until execute sends the first one.
     */
    private BlockingRequester requester;

    FileTransfer(byte protocolVersion, long transferId, RemotePeer peer, String moduleName, String srcPath,
            File dstPath, long dataWaitTime, Level level, FileTransferOption... options) {
        this.protocolVersion = protocolVersion;
        this.transferId = transferId;
        this.peer = peer;
        this.moduleName = moduleName;
        this.srcPath = srcPath;
        this.dstPath = dstPath;
        this.dataWaitTime = dataWaitTime;
        this.level = level;

        for (FileTransferOption o : options) {
            if (o != null) {
                this.options.add(o);
            }
        }
    }

    private boolean isOption(FileTransferOption o) {
        return options.contains(o);
    }

    /**
     * Blocks until the whole tree is copied or a FileTransferException ends it. A per-file
     * transfer that reports not completed is counted as failed and does not stop the run.
     */
    FileTransferResult execute() throws FileTransferException {
        log.info(msg("START. moduleName=" + moduleName + ", srcPath=" + srcPath + ", dstPath=" + dstPath
                + ", dataWaitTime=" + dataWaitTime + ", options=" + options));
        result = new FileTransferResult(transferId);

        // get listing
        final FileListing listing = getFileListing(srcPath);
        final FileItem requested = listing.getRequested();

        // A remote directory needs an existing local directory to copy into; a file may target
        // either a directory or a new file name.
        if (!dstPath.isDirectory() && requested.isDirectory()) {
            // we asked for a directory, but locally the dstPath is not a directory
            throw new FileTransferException(srcPath, FileTransferErrorCode.SRC_MUST_BE_A_FILE);
        }
        if (requested.isDirectory()) {
            processListing(listing);
        } else {
            // we asked for a file
            transferFile(requested);
        }

        // Rate is total source bytes over the elapsed time of the result's stopwatch, logged as a
        // human-readable size per second.
        long overallRateInSec = (long) MathUtils.getRate(result.getNumSrcBytes(), result.getSt().getElapsed());
        log.info(msg(result.getSt() + ", DONE. overallRateInSec="
                + Formatter.getFileSizeString(Long.valueOf(overallRateInSec)) + "/s , srcPath=" + srcPath
                + ", dstPath=" + dstPath + ", result=" + result));
        return result;
    }

    /**
     * Stops only the request currently in flight; before execute sends anything it does nothing.
     */
    public void stop() {
        if (requester != null) {
            log.info(msg("STOP. " + result));
            requester.stop();
        }
    }

    /**
     * Depth-first: each child directory is created and fully copied, including its own deletions,
     * before the next sibling is handled.
     */
    private void processListing(FileListing listing) throws FileTransferException {
        ArrayList<FileItem> children = listing.getChildren();

        // loop through children, either directories for getListing or files for a copy
        for (FileItem child : children) {
            if (child.isDirectory()) {
                final File outputFile = getOutputFile(child);
                // The return value of mkdir is ignored; an already existing directory is fine, and
                // the exists check below decides whether the timestamp can be applied.
                outputFile.mkdir();

                if (outputFile.exists()) {
                    outputFile.setLastModified(child.getLastModified());
                }

                // recurse
                FileListing subListing = getFileListing(child.getPath());
                processListing(subListing);
            } else {
                transferFile(child);
            }
        }

        // Deletion runs only after all children are copied, so only entries absent from the remote
        // listing are removed, never files just written.
        if (listing.getRequested().isDirectory()) {
            boolean delete = isOption(FileTransferOption.Delete);
            if (delete) {
                deleteMissing(listing);
            }
        }
    }

    /**
     * Deletes the files that are found in the local (dst) listing, but are not found in the remote (src) listing.
     */
    private void deleteMissing(FileListing listing) {
        assert listing.getRequested().isDirectory();

        // Remote entries are mapped to the local File they would be written to, so both sets hold
        // local paths and can be compared directly.
        final Set<File> srcSet = getSrcSet(listing);
        final Set<File> dstSet = getDstSet(listing);

        // Remove from the DST set the files found in the SRC set
        Iterator<File> iterator = dstSet.iterator();
        while (iterator.hasNext()) {
            File dstFile = iterator.next();
            if (srcSet.contains(dstFile)) {
                iterator.remove();
            }
        }

        // What remains in the DST set are the files that should be deleted.
        for (File toDelete : dstSet) {
            log.log(level, msg("Deleting local file. " + toDelete));
            // Removes the entry and, through deleteAll, whatever lies under it.
            FileUtility.deleteAll(toDelete);
        }
    }

    /**
     * Builds the local output path of every child in the remote listing; an empty listing gives an
     * empty set, which makes every local entry a deletion candidate.
     */
    private Set<File> getSrcSet(FileListing listing) {
        ArrayList<FileItem> children = listing.getChildren();
        Set<File> srcSet = new HashSet<File>(children.size());
        for (FileItem child : children) {
            srcSet.add(getOutputFile(child));
        }
        return srcSet;
    }

    /**
     * Lists the local directory that matches the requested remote directory; if it does not exist
     * or cannot be read, listFiles returns null and the set stays empty, so nothing is deleted.
     */
    private Set<File> getDstSet(FileListing listing) {
        Set<File> dstSet = new HashSet<File>();

        FileItem requested = listing.getRequested();
        File outputFile = getOutputFile(requested);
        File[] listFiles = outputFile.listFiles();
        if (listFiles != null && listFiles.length > 0) {
            for (File child : listFiles) {
                dstSet.add(child);
            }
        }
        return dstSet;
    }

    /**
     * Sends one listing request and blocks for the response; on success the listing is added to
     * the result and returned.
     */
    private FileListing getFileListing(String srcPath) throws FileTransferException {
        final Stopwatch st = new Stopwatch();
        FileListingRequestMessage request = new FileListingRequestMessage(protocolVersion, transferId, moduleName,
                srcPath);
        BlockingRequester<FileListingRequestMessage, FileListingResponseMessage> requester = new BlockingRequester<FileListingRequestMessage, FileListingResponseMessage>(
                peer, request);
        // Stored so stop can cancel this request while sendAndBlock waits.
        this.requester = requester;
        FileListingResponseMessage response = requester.sendAndBlock();

        // A null response means messaging failed, not that the path is missing; the peer is
        // disconnected before the error is raised.
        if (response == null) {
            log.warning(msg("getFileListing(): Messaging failed, disconnecting " + peer));
            peer.disconnect();
            throw new FileTransferException(srcPath, FileTransferErrorCode.MESSAGE_ERROR);
        }

        // Remote-side failures such as a missing module or file arrive as the response's error set
        // and are passed on in the exception.
        if (!response.isSuccess()) {
            throw new FileTransferException(srcPath, response.errorSet());
        }

        FileListing l = response.getFileListing();
        if (l != null) {
            // Every returned path is later appended to dstPath, so any ".." segment would point
            // outside it; such a listing is rejected as a message error before anything is
            // written.
            if (l.getRequested() != null && hasParentReference(l.getRequested().getPath())) {
                throw new FileTransferException(srcPath, FileTransferErrorCode.MESSAGE_ERROR);
            }
            if (l.getChildren() != null) {
                for (FileItem child : l.getChildren()) {
                    if (hasParentReference(child.getPath())) {
                        throw new FileTransferException(srcPath, FileTransferErrorCode.MESSAGE_ERROR);
                    }
                }
            }
        }
        log.log(level, msg(st + ", " + l));
        result.add(l);
        return l;
    }

    /**
     * Copies one file unless an identical copy exists, then records completed, failed or skipped
     * on the result.
     */
    private void transferFile(FileItem srcFile) throws FileTransferException {
        // skip files...exist, same size, same mod time
        final File outputFile = getOutputFile(srcFile);
        // Up to date means same length and same modification time; for example a 1024-byte local
        // file whose mtime equals the remote item's is skipped without any request.
        if (outputFile.exists() && outputFile.length() == srcFile.getLength()
                && outputFile.lastModified() == srcFile.getLastModified()) {
            log.log(level, msg("Skipping existing file. " + outputFile));
            result.numSkipped();
            return;
        }

        final Stopwatch st = new Stopwatch();
        if (log.isLoggable(Level.FINER)) {
            log.finer(msg("Starting file transfer. " + srcFile + ", outputFile=" + outputFile));
        }

        boolean compressed = isOption(FileTransferOption.Compress);
        final FileTransferRequestMessage request = new FileTransferRequestMessage(protocolVersion, transferId,
                moduleName, srcFile, compressed);

        // This requester is given the output file and the shared result along with the request.
        final FileTransferBlockingRequestor requester = new FileTransferBlockingRequestor(peer, request, outputFile,
                result);
        this.requester = requester;
        // The wait time for data is set per file from the value given at construction.
        requester.setWaitTime(dataWaitTime);

        FileTransferResponseMessage response = (FileTransferResponseMessage) requester.sendAndBlock();

        // As with listings, a null response means messaging failed, so the peer is disconnected
        // and the transfer aborts.
        if (response == null) {
            log.warning(msg("transferFile(): Messaging failed, disconnecting " + peer));
            peer.disconnect();
            throw new FileTransferException(srcFile.getPath(), FileTransferErrorCode.MESSAGE_ERROR);
        }

        if (!response.isSuccess()) {
            throw new FileTransferException(srcPath, response.errorSet());
        }

        // A successful response can still report the file as not completed; that case is counted
        // as failed and the run goes on.
        boolean completed = response.isCompleted();
        if (completed) {
            result.numCompleted();
            log.log(level, msg(st + ", transfered: " + srcFile + ", outputFile=" + outputFile));
        } else {
            result.numFailed();
            log.warning(msg(st + ", FAIL: " + srcFile + ", outputFile=" + outputFile));
        }
    }

    private File getOutputFile(FileItem srcFile) {
        // if we passed in an existing directory, then output is the combination
        // else, output is the name given (possibly rename)
        final String path = srcFile.getPath();
        // DevNull paths get a DevNullFile under dstPath instead of a regular file.
        if (FileTransferService.DevNullFile.isDevNull(path)) {
            FileTransferService.DevNullFile nullFile = new FileTransferService.DevNullFile(dstPath + "/" + path);
            log.info("DEV NullFile. " + nullFile + ", len=" + nullFile.length());
            return nullFile;
        }

        final File outputFile;
        // Example: with dstPath "/tmp/out" as an existing directory and path "/a/b.txt", the
        // output is "/tmp/out//a/b.txt"; if dstPath is not a directory, every item maps to dstPath
        // itself.
        if (dstPath.isDirectory()) {
            outputFile = new File(dstPath + "/" + path);
        } else {
            outputFile = dstPath;
        }
        return outputFile;
    }

    /**
     * Prefixes log lines with the transfer id and peer guid so messages from concurrent transfers
     * can be told apart.
     */
    private String msg(String s) {
        return "FT::Client-tid=" + transferId + ", guid=" + peer.getGuid() + "; " + s;
    }

    /**
     * True when any segment between forward or back slashes is exactly ".."; for example "a/../b"
     * and "a\\..\\b" match, while "a/..b" and a null path do not.
     */
    private static boolean hasParentReference(String path) {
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

}
