package com.ixlatra.common.filetransfer;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.peer.RemotePeer;
import com.renrilin.queue.BackgroundWorkQueue;
import com.renrilin.utils.PatternList;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;
import com.renrilin.utils.UniqueId;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Service that manages file transfers from peers into named local modules.
 */
public class FileTransferService {

    private static final Logger log = Logger.getLogger(FileTransferService.class.getName());

    /**
     * Each init call replaces this instance; getInstance fails until the first init.
     */
    private static FileTransferService instance;

    final private FileTransferAgent peerAgent;

    final private byte protocolVersion = 1;

    private final BackgroundWorkQueue workQueue;

    private final Map<String, Module> modules = new HashMap<String, Module>();

    private final Map<Long, FileTransfer> transfers = new HashMap<Long, FileTransfer>();

    interface Property {
        String FILE_TRANSFER_WAN_BLOCK_SIZE = "b42.filetransfer.wanBlockSize";
        String FILE_TRANSFER_LAN_BLOCK_SIZE = "b42.filetransfer.lanBlockSize";
    }

    private FileTransferService(final int numWorkers, final int maxWorkers) {
        this.peerAgent = new FileTransferAgent(this);
        // With no workers there is no queue, so enqueueTransferWork must not be called.
        if (numWorkers > 0) {
            this.workQueue = new BackgroundWorkQueue("FileTransfer", numWorkers);
            this.workQueue.setLevel(Level.FINE);
            // A maxWorkers of zero or less keeps the queue's own limit.
            if (maxWorkers > 0) {
                this.workQueue.setMaxWorkers(maxWorkers);
            }
        } else {
            workQueue = null;
        }
    }

    public static void init() {
        init(0, 0);
    }

    public static void init(final int numWorkers, final int growthMaxWorkers) {
        instance = new FileTransferService(numWorkers, growthMaxWorkers);
        log.info("FT:: initialized - numWorkers=" + numWorkers + ", growthMaxWorkers=" + growthMaxWorkers);
    }

    public static FileTransferService getInstance() {
        if (instance == null) {
            throw new RuntimeException("FileTransfer has not been initialized!");
        }
        return instance;
    }

    public static void stop() {
        // May be called before the service has been initialized
        if (instance != null) {
            instance._stop();
        }
    }

    private void _stop() {
        // The queue is closed before the running transfers are stopped.
        if (workQueue != null) {
            workQueue.close();
        }
        // Stop any running file transfers
        final Map<Long, FileTransfer> copy;
        synchronized (transfers) {
            // Copy so the transfers are stopped outside the lock
            copy = new HashMap<Long, FileTransfer>(transfers);
        }
        for (final FileTransfer ft : copy.values()) {
            ft.stop();
        }
    }

    public void stop(final Long id) {
        final FileTransfer transfer;
        synchronized (transfers) {
            transfer = transfers.get(id);
        }
        // An unknown or finished id is ignored.
        if (transfer != null) {
            transfer.stop();
        }
    }

    /**
     * Return the agent who can handle peer connections for this service.
     */
    public FileTransferAgent getPeerAgent() {
        return peerAgent;
    }

    /**
     * Add a named module for this peer and throw exception if it already exists.
     */
    public Module addModule(final String moduleName, final File directory) throws FileNotFoundException {
        return addModule(moduleName, directory, true);
    }

    /**
     * Add a named module for this peer.
     */
    public Module addModule(final String moduleName, final File directory, final boolean failIfPresent) throws FileNotFoundException {
        // The module directory must already exist and be a directory.
        if (!directory.exists() || !directory.isDirectory()) {
            throw new FileNotFoundException("Module directory does not exist or is not a directory! moduleName=" + moduleName + ", directory=" + directory);
        }
        final Module m = getModule(moduleName);
        if (m != null) {
            if (failIfPresent) {
                throw new RuntimeException("Module name already exists! " + m);
            } else {
                return m;
            }
        }
        final Module module;
        synchronized (modules) {
            module = new Module(moduleName, directory);
            modules.put(moduleName, module);
        }
        log.info("FT:: Added module. " + moduleName + " -> " + directory);
        return module;
    }

    Module getModule(final String moduleName) {
        final Module module;
        synchronized (modules) {
            module = modules.get(moduleName);
        }
        return module;
    }

    public byte getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Create a new transfer object that can be invoked or stopped.
     * 
     * @param peer
     *            remote peer to send file
     * @param moduleName
     *            destination module name
     * @param srcPath
     *            name of file on remote peer filesystem
     * @param dstPath
     *            path on local filesystem
     * @param dataWaitTime
     *            number of millis to wait for data messages
     * @param level
     *            log level to apply to this file transfer
     * @param options
     *            array of specific file transfer optional parameters
     * @return the transfer id
     * @throws FileTransferException
     */
    public long create(final RemotePeer peer, final String moduleName, String srcPath, String dstPath, final long dataWaitTime, final Level level, final FileTransferOption... options) throws FileTransferException {
        // Direct peers are rejected; a null peer gets past this check.
        if (peer != null && peer.isDirect()) {
            throw new UnsupportedOperationException("DIRECT File transfer is NOT supported! " + peer + ", moduleName=" + moduleName + ", srcPath=" + srcPath);
        }

        // Separators are normalized before validatePaths, whose checks look for a trailing "/".
        srcPath = FileUtility.fixSeparators(srcPath);
        dstPath = FileUtility.fixSeparators(dstPath);
        final File dstFile = validatePaths(srcPath, dstPath);

        final long transferId = UniqueId.generateId();
        final FileTransfer t = new FileTransfer(protocolVersion, transferId, peer, moduleName, srcPath, dstFile, dataWaitTime, level, options);
        // The entry is removed only by transfer(long); a transfer that is never run stays
        // registered.
        synchronized (transfers) {
            transfers.put(transferId, t);
        }
        return transferId;
    }

    /**
     * Create a new transfer and execute it immediately in the calling thread
     * 
     * @param peer
     *            remote peer to send file
     * @param moduleName
     *            destination module name
     * @param srcPath
     *            name of file on remote peer filesystem
     * @param dstPath
     *            path on local filesystem
     * @param dataWaitTime
     *            number of millis to wait for data messages
     * @param level
     *            log level to apply to this file transfer
     * @param options
     *            array of specific file transfer optional parameters
     * @throws FileTransferException
     */
    public FileTransferResult transfer(final RemotePeer peer, final String moduleName, final String srcPath, String dstPath, final long dataWaitTime, final Level level, final FileTransferOption... options) throws FileTransferException {
        final long id = create(peer, moduleName, srcPath, dstPath, dataWaitTime, level, options);
        return transfer(id);
    }

    /**
     * Transfer the file identified by the given id
     * 
     * @throws FileTransferException
     */
    public FileTransferResult transfer(final long id) throws FileTransferException {
        final FileTransfer t;
        synchronized (transfers) {
            t = transfers.get(id);
        }
        // Each id runs at most once, because the finally removes it even when execute throws.
        if (t == null) {
            throw new DebugRuntimeException("No transfer found for id=" + id);
        }
        try {
            final FileTransferResult result = t.execute();
            return result;
        } finally {
            synchronized (transfers) {
                transfers.remove(id);
            }
        }
    }

    /**
     * A destination ending in "/" must be an existing directory, and a source ending in "/" needs
     * a destination that is a directory. Otherwise a destination that does not exist yet is
     * accepted.
     */
    private File validatePaths(final String srcPath, final String dstPath) throws FileTransferException {
        final File dstFile = new File(dstPath);

        // If source is a file, but destination is a directory -> dest ends with /
        if (dstPath.endsWith("/") && !dstFile.isDirectory()) {
            throw new FileTransferException(srcPath, FileTransferErrorCode.DST_DIR_NOT_FOUND);
        }
        // If source is a directory, but destination is a file
        if (!dstFile.isDirectory() && srcPath.endsWith("/")) {
            throw new FileTransferException(srcPath, FileTransferErrorCode.SRC_MUST_BE_A_FILE);
        }
        return dstFile;
    }

    void enqueueTransferWork(final AFileTransferWork work) {
        // The assert only runs with assertions enabled; without it a null queue fails on enqueue.
        assert workQueue != null;
        workQueue.enqueue(work);
    }

    public static class Module {

        private final String name;
        private final File directory;
        private ThrottlerManager.ThrottlerInstance throttler;
        private PatternList excludePatterns;
        private int wanBlockSize;
        private int lanBlockSize;

        public Module(final String name, final File directory) {
            this.name = name;
            this.directory = directory;
        }

        public String getName() {
            return name;
        }

        public File getDirectory() {
            return directory;
        }

        public ThrottlerManager.ThrottlerInstance getThrottler() {
            return throttler;
        }

        public void setThrottler(final ThrottlerManager.ThrottlerInstance throttler) {
            this.throttler = throttler;
        }

        public boolean isExcluded(final File path) {
            // A module with no patterns excludes nothing.
            final boolean excluded = (excludePatterns != null) ? excludePatterns.match(path) : false;
            return excluded;
        }

        public void setExcludePatterns(final String... excludePatterns) {
            // A null or empty argument keeps the current patterns; a non-empty one replaces them
            // all.
            if (excludePatterns == null || excludePatterns.length == 0) {
                return;
            }
            this.excludePatterns = new PatternList();
            for (final String regex : excludePatterns) {
                this.excludePatterns.addPattern(regex);
            }
        }

        public void setWanBlockSize(final int wanBlockSize) {
            this.wanBlockSize = wanBlockSize;
        }

        public void setLanBlockSize(final int lanBlockSize) {
            this.lanBlockSize = lanBlockSize;
        }

        final int getBlockSize(final boolean local) {
            int blockSize;
            if (local) {
                // A module size of zero or less falls back to the system property: 1048576 bytes
                // on LAN, 262144 on WAN.
                blockSize = (lanBlockSize > 0) ? lanBlockSize : FileTransferService.getLanBlockSize();
            } else {
                blockSize = (wanBlockSize > 0) ? wanBlockSize : FileTransferService.getWanBlockSize();
            }
            return blockSize;
        }

    }

    final static int getWanBlockSize() {
        return SystemProperties.getOptionalInt(Property.FILE_TRANSFER_WAN_BLOCK_SIZE, 256 * 1024);
    }

    final static int getLanBlockSize() {
        return SystemProperties.getOptionalInt(Property.FILE_TRANSFER_LAN_BLOCK_SIZE, 1024 * 1024);
    }

    /**
     * A dev-only File whose name after "DevNullFile-" must parse as a long, its reported length.
     * For example "DevNullFile-1048576" reports 1048576 bytes, and a name that does not parse
     * throws NumberFormatException.
     */
    final static class DevNullFile extends File {

        private static final long serialVersionUID = 501582334060868152L;

        private static final String PREFIX = "DevNullFile-";

        private final long length;

        public DevNullFile(final String pathname) {
            super(pathname);
            final String name = getName();
            length = Long.valueOf(name.replace(PREFIX, ""));
        }

        @Override
        public long length() {
            return length;
        }

        @Override
        public boolean exists() {
            return true;
        }
        @Override
        public boolean isFile() {
            return true;
        }
        @Override
        public long lastModified() {
            return System.currentTimeMillis();
        }

        static boolean isDevNull(final String name) {
            // Matches only in the dev environment, for a prefix anywhere in the name.
            return SystemProperties.isDevEnv() && name.contains(PREFIX);
        }

    }

}
