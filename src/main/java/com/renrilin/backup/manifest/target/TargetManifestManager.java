/*
 * Adapts the manifest manager for a target archive. The createManifest and createBackupStats(long,
 * long) hooks store a TargetManifest and a BackupServerStats in fields, and createProps makes the
 * properties a TargetArchiveProperties so the overridden getters can cast. createBackupStats()
 * refreshes those stats from an opened manifest and the properties, and openManifest returns the
 * stored manifest.
 */
package com.renrilin.backup.manifest.target;

import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.save.BackupServerStats;
import com.renrilin.exception.DebugException;
import com.renrilin.io.path.FileId;
import com.renrilin.throttle.IThrottlerInstance;

import java.io.File;
import java.io.IOException;

public class TargetManifestManager extends ManifestManager
{
	/**
	 * Stays null until createManifest runs, and removeBackupFile calls straight through it.
	 */
	private TargetManifest manifest;
	private BackupServerStats stats;

	public TargetManifestManager(final ManifestConfiguration configuration, final IThrottlerInstance ioThrottler)
	{
		super(configuration, ioThrottler);
	}

	@Override
	protected void createManifest()
	{
		this.manifest = new TargetManifest(this);
	}

	@Override
	public BackupServerStats getStats()
	{
		return this.stats;
	}

	@Override
	protected TargetManifest getManifest()
	{
		return this.manifest;
	}

	@Override
	public void removeBackupFile(final FileId fileId, final AgentManifest.RemoveBackupFileReason removeReason) throws IOException
	{
		this.manifest.removeBackupFile(fileId, removeReason);
	}

	@Override
	protected TargetArchiveProperties createProps(final File file) throws IOException
	{
		return new TargetArchiveProperties(file);
	}

	@Override
	public TargetArchiveProperties getProperties() throws IOException
	{
		// The cast holds only while the stored properties come from createProps above.
		return (TargetArchiveProperties) super.getProperties();
	}

	@Override
	public TargetArchiveProperties getPropertiesWithoutInitializing()
	{
		return (TargetArchiveProperties) super.getPropertiesWithoutInitializing();
	}

	@Override
	protected void createBackupStats(final long sourceId, final long archiveId)
	{
		this.stats = new BackupServerStats(sourceId, archiveId);
	}

	@Override
	public synchronized BackupServerStats createBackupStats()
	{
		// Before initialization the stats are returned as they stand, without opening the
		// manifest.
		if(!isInitializedWithoutConfirming())
		{
			return getStats();
		}

		final AgentManifest openedManifest = openManifest();

		// A manifest that cannot be opened also leaves the stats unchanged.
		if(openedManifest == null)
		{
			return getStats();
		}

		try
		{
			AgentManifest manifest = openedManifest;
			// The file manifest's stats are initialized before its saved-file count is read.
			manifest.getFileManifest().initStats(false);
			getStats().setNumFilesBackedUp(manifest.getFileManifest().getNumSavedFiles());
			final TargetArchiveProperties p = getProperties();
			// Without properties, the saved-file count is the only stat updated.
			if(p != null)
			{
				getStats().setLastBackupTimestamp(p.getLastBackupTimestamp());
				getStats().setLastCompletedBackupTimestamp(p.getLastCompletedBackupTimestamp());
				getStats().setManifestSize(getTotalManifestSize());
				getStats().setCompactStats(p.getReportCompactStats());
				final BackupServerStats bss = getStats();
				bss.setDataSize(dataFiles.getBlockDataFileLength());
				bss.setNumFilesScanned(p.getNumFilesScanned());
				bss.setNumBytesScanned(p.getNumBytesScanned());
				bss.setNumRemainingFilesToBackup(p.getNumRemainingFiles());
				bss.setNumRemainingSourceBytes(p.getNumRemainingBytes());

			}
		}
		catch(final IOException e)
		{
			// A failure reading the properties is logged, not thrown, and the stats gathered up to
			// that point are still returned.
			final DebugException d = new DebugException(msg("Problem during initStats() " + e), e);
			log.warn(d.getMessage(), d);
		}
		finally
		{
			// The manifest opened above is closed on every path, including the IOException path.
			closeManifest(openedManifest);
		}

		return getStats();
	}

	@Override
	public synchronized TargetManifest openManifest()
	{
		// Null, as from super, when the manifest cannot be opened; else the manifest that createManifest
		// stored.
		return super.openManifest() == null ? null : this.manifest;
	}
}
