/*
 * Holds the transaction log, file manifest and block manifest for one owner, and opens, closes and
 * sizes them together. initDataFiles must run first: it closes any earlier set, builds the log and
 * file manifest from paths the owner supplies, and attaches a handler to each manifest. openFiles
 * and closeFiles then act on all three. deInitialize closes them and drops the references, so
 * isInitialized turns false. When the block manifest reports a removed block, the inner handler
 * commits a BlockRemoved transaction to the log, unless the owner is a source manifest.
 */
package com.renrilin.backup.manifest.file;

import com.renrilin.backup.manifest.IBlockManifestHandler;
import com.renrilin.backup.manifest.IMultiBlockManifest;
import com.renrilin.backup.manifest.TransactionLog;
import com.renrilin.backup.manifest.target.MultiBlockArchive;
import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.exception.DebugException;
import com.renrilin.io.DataFile;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;

/**
 * Tracks the data files involved in the manifest.
 */
public class ManifestDataFiles {

    private static final Logger log = LoggerFactory.getLogger(ManifestDataFiles.class);

    private TransactionLog transactionLog;

    private FileManifest fileManifest;

    private IMultiBlockManifest blockManifest;

    private final IManifestDataFilesOwner owner;

    public boolean open;

    public ManifestDataFiles(IManifestDataFilesOwner owner) {
	if (owner == null)
	    throw new IllegalArgumentException("ManifestDataFiles requires an IManifestDataFilesOwner.");
	this.owner = owner;
    }

    public IManifestDataFilesOwner getOwner() {
	return owner;
    }

    public void initDataFiles(IMultiBlockManifest blockManifest) {
	if (transactionLog != null)
	    log.debug(msg("Closing existing data files during initDataFiles!"));
	// Closing first keeps a repeated call from leaving the earlier files open; a failure here is
	// only logged, so the new set is still built.
	try {
	    closeFiles();
	} catch (Throwable e) {
	    log.warn(msg("Problem closing existing data file during initDataFiles - e=" + e), e);
	}

	transactionLog = new TransactionLog(owner.getTransactionLogPath());
	FileManifestState fileManifestState = new FileManifestState(getOwner().getPropertiesWithoutInitializing());
	fileManifest = new FileManifest(owner.getFileManifestPath(), owner.getHistoryDataFilePath(), 0L, fileManifestState);
	fileManifest.setModifiedHandler(new FileManifestModifiedHandler(this));
	this.blockManifest = blockManifest;
	// Block removals reported by this manifest now go through BlockArchiveHandler into the
	// transaction log created above.
	this.blockManifest.setModifiedHandler(new BlockArchiveHandler());
    }

    public void deInitialize() {
	closeFiles();
	// Captured before the fields are cleared, so a GC is requested only when a set had actually
	// been initialized.
	boolean shouldGc = transactionLog != null;
	// Get rid of the guts.
	transactionLog = null;
	fileManifest = null;
	blockManifest = null;
	if (shouldGc) {
	    SystemProperties.gc("deInitialize data files");
	}
    }

    public void openFiles() throws IOException {
	DataFile.open(transactionLog);
	if (fileManifest != null)
	    fileManifest.open();
	DataFile.open(blockManifest);
	// Reached only when every open above succeeds; an IOException skips this assignment.
	open = true;
    }

    public boolean isInitialized() {
	return transactionLog != null && fileManifest != null && blockManifest != null;
    }

    public void closeFiles() {
	// Cleared before anything is closed, so isOpen reports false even if a close below throws.
	open = false;
	DataFile.close(transactionLog);
	if (fileManifest != null)
	    fileManifest.close();
	DataFile.close(blockManifest);
    }

    public boolean isOpen() {
	return this.open;
    }

    public TransactionLog getTransactionLog() {
	return transactionLog;
    }

    public FileManifest getFileManifest() {
	return fileManifest;
    }

    public IMultiBlockManifest getBlockManifest() {
	return blockManifest;
    }

    public long getSize() {
	long total = 0;
	if (this.transactionLog != null) {
	    // Only transactionLog is checked; the sum relies on the other two being set along with it,
	    // as initDataFiles does.
	    total += this.transactionLog.length() + this.fileManifest.length() + this.blockManifest.length();
	}
	return total;
    }

    public long getBlockDataFileLength() {
	// Only a MultiBlockArchive has a separate block data file length; any other manifest, or none,
	// gives 0.
	if (blockManifest != null && blockManifest instanceof MultiBlockArchive) {
	    return ((MultiBlockArchive) blockManifest).getBlockDataFileLength();
	}
	return 0;
    }

    String msg(String msg) {
	// Appends the owner so each log line names the data set it concerns.
	return msg + "; " + owner;
    }

    private class BlockArchiveHandler implements IBlockManifestHandler {

	@Override
    public void blockRemoved(long blockNumber) {
	    // Source manifests record nothing; a failed commit is logged as a warning and the removal
	    // is not recorded again.
	    if (!owner.isSourceManifest()) {
		log.trace(msg("Creating block removed tx. " + blockNumber));
		try {
		    transactionLog.commitTransaction(new BlockRemoved(System.currentTimeMillis(), blockNumber));
		} catch (IOException e) {
		    DebugException d = new DebugException("Problem creating block removed tx! " + blockNumber + e, e);
		    log.warn(d.getMessage(), d);
		}
	    }

	}

    }
}
