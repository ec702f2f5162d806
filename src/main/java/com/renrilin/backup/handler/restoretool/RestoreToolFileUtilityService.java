/*
 * Forwards each restore-specific file operation to the operations of the current RestoreToolProxy.
 * The proxy is looked up anew on every call through tool(), so setting or replacing it takes
 * effect at the next call. A missing or closed proxy makes every call throw RestoreToolException
 * and isReadyForRestore answer false. The remaining operations are inherited unchanged.
 */
package com.renrilin.backup.handler.restoretool;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.os.metadata.IMetadataServices;
import com.renrilin.os.metadata.MetadataItem;

import java.io.File;
import java.io.IOException;

/**
 * The restore's file operations done by the user's restore tool (RestoreToolProxy). Until a tool is set, or once it
 * is gone, the service is not ready and each operation throws RestoreToolException (the restore then waits for a
 * new tool).
 */
public class RestoreToolFileUtilityService extends RestoreFileUtilityService {

	/**
	 * volatile, so a proxy set on one thread is seen by restore threads without locking.
	 */
	private volatile RestoreToolProxy restoreToolProxy;

	public void setRestoreToolProxy(RestoreToolProxy restoreToolProxy) {
		this.restoreToolProxy = restoreToolProxy;
	}

	@Override
	public boolean isReadyForRestore() {
		// Read once into a local, so the null check and isAlive look at the same proxy even if
		// another thread swaps it.
		RestoreToolProxy proxy = restoreToolProxy;
		return proxy != null && proxy.isAlive();
	}

	/**
	 * A missing proxy throws here and a closed one throws from getOperations, so callers always
	 * get RestoreToolException rather than a null.
	 */
	private ARestoreFileUtilityService tool() throws RestoreToolException {
		RestoreToolProxy proxy = restoreToolProxy;
		if (proxy == null) {
			throw new RestoreToolException("No restore tool", null);
		}
		return proxy.getOperations();
	}

	@Override
	public void mkDir(File outputPath) throws RestoreToolException, IOException {
		tool().mkDir(outputPath);
	}

	@Override
	public void ensureRestorePath(File outputFile, boolean restoreOriginalMetadata) throws RestoreToolException, IOException {
		tool().ensureRestorePath(outputFile, restoreOriginalMetadata);
	}

	@Override
	public void createRestoreFile(File outputFile) throws RestoreToolException, IOException {
		tool().createRestoreFile(outputFile);
	}

	@Override
	public void moveRestoreFile(File tmpFile, File outputFile) throws RestoreToolException, IOException {
		tool().moveRestoreFile(tmpFile, outputFile);
	}

	@Override
	public void copyRestoreFile(File inputFile, File outputFile) throws RestoreToolException, IOException {
		tool().copyRestoreFile(inputFile, outputFile);
	}

	@Override
	public void symlinkRestoreFile(String srcFile, String linkFile) throws IOException, RestoreToolException {
		tool().symlinkRestoreFile(srcFile, linkFile);
	}

	@Override
	public void applyMetadata(RestoreJob restoreJob, IMetadataServices metadataServices, MetadataItem metadataItem)
			throws RestoreToolException, IOException {
		tool().applyMetadata(restoreJob, metadataServices, metadataItem);
	}
}
