package com.renrilin.backup.handler;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.restore.RestoreQueue;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.ResourceFile;

import java.io.File;
import java.util.List;

/**
 * An object containing all the data/objects specific to this instance of the RestoreQueue. Once the RestoreQueue stops
 * processing the restore data, this data will no longer be valid except for the close method, which will ensure any
 * open resources are closed.
 * 
 */
public final class RestoreEnv
{

	/**
	 * Creation time in milliseconds. It is only shown in toString, to tell environments apart.
	 */
	private final long envTime = System.currentTimeMillis();

	private final BackupEntity backupEntity;

	private final ManifestManager manifestMgr;

	private final Manifest manifest;

	private final RestoreQueue restoreQueue;
	
	private final DeferredRestoreMetadataStack deferredRestoreMetadata = new DeferredRestoreMetadataStack();

	private final RestoreHardlinkCache restoreHardlinkCache = new RestoreHardlinkCache();
	
	/**
	 * One tool per environment. Its inflate and decrypt buffers are reused for every block, so a
	 * buffer it returns is valid only until the next call.
	 */
	private final BlockRestoreTool blockRestoreTool = new BlockRestoreTool();

	public RestoreEnv(final BackupEntity backupEntity, final ManifestManager manifestMgr, final RestoreQueue restoreQueue)
	{
		this.backupEntity = backupEntity;
		this.manifestMgr = manifestMgr;
		// The manifest is opened here and held until close.
		this.manifest = this.manifestMgr.openManifest();
		this.restoreQueue = restoreQueue;
	}

	/** Returns the backup entity related to this restore run. */
	public BackupEntity getBackupEntity()
	{
		return backupEntity;
	}

	/** Returns the manifest related to this restore run. */
	public Manifest getManifest()
	{
		return manifest;
	}

	/** Returns the queue related to this restore run. */
	public RestoreQueue getRestoreQueue()
	{
		return restoreQueue;
	}
	
	/** Returns the block restore tool */
	public BlockRestoreTool getBlockRestoreTool()
	{
		return blockRestoreTool;
	}
	
	public List<MetadataItem> addDeferredRestoreMetadata(MetadataItem item)
	{
        final List<MetadataItem> toApply = deferredRestoreMetadata.add(item);
        return toApply;
	}

	public MetadataItem getLastDeferredRestoreMetadata(ResourceFile lastOutputFile)
	{
		return deferredRestoreMetadata.getLast(lastOutputFile);
	}

	public List<MetadataItem> getAllDeferredRestoreMetadata()
	{
		return deferredRestoreMetadata.getAllAndClear();
	}
	
	public File addRestoreHardlinkFile(long inode, File file)
	{
	    return restoreHardlinkCache.addInode(inode, file);
	}
	
	public void addRestoreLinked(File file)
	{
	    restoreHardlinkCache.addLinked(file);
	}
	
	public boolean isRestoreLinked(File file)
	{
	    return restoreHardlinkCache.isLinked(file);
	}

	/**
	 * Close any open resources for this restore run.
	 */
	public final void close()
	{
		// Closes this env's manifest before asking the manager to close unused files, then ends
		// the inflater. This env must not restore blocks after close.
		manifestMgr.closeManifest(manifest);
		manifestMgr.closeFilesIfUnused();
		blockRestoreTool.close();
		deferredRestoreMetadata.clear();
		restoreHardlinkCache.clear();
	}

	@Override
	public String toString()
	{
		final StringBuilder buffer = new StringBuilder();
		buffer.append("RestoreEnv[");
		buffer.append("envTime = ").append(envTime);

		// Sizes are only listed when non-zero.
		final int defSize = deferredRestoreMetadata.size();
		if ( defSize > 0 )
        {
		    buffer.append(", deferredRestoreMetadata.size = ").append(defSize);
        }
		
		final int hlSize = restoreHardlinkCache.size();
		if ( hlSize > 0 )
		{
		    buffer.append(", restoreHardlinkCache.size = ").append(hlSize);
		}
		
		buffer.append("]");
		return buffer.toString();
	}

}
