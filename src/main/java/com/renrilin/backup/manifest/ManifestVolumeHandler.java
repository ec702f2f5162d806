package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupManager;
import com.renrilin.backup.IBackupServer;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.Path;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.Volume;
import com.renrilin.os.VolumeWatcher;

import java.io.File;
import java.util.Collection;

/**
 * Checks source manifest when volumes are added or removed.
 * 
 * See notes in {@link IBackupServer#checkManifestInitialization()}.
 */
public class ManifestVolumeHandler implements VolumeWatcher.IVolumeHandler
{
	private static final Logger log = LoggerFactory.getLogger(ManifestVolumeHandler.class);

	private final BackupManager backup;

	protected FileUtilityService fileUtilityService = new FileUtilityService();

	public ManifestVolumeHandler(BackupManager backup)
	{
		this.backup = backup;
	}

	/**
	 * If we are using the provided volume then check the source.
	 * <p>
	 * TODO: Can also add a util method to look for valid manifest(s) on the provided volume, add it to the source at that time.
	 */
	private void checkManifests(File volume)
	{
		// Only sources whose archive folder lies under this volume root are rechecked; others are
		// left alone.
		Path rootPath = new Path(fileUtilityService.getSafePath(volume), true);
		for (IBackupServer source : backup.getBackupServers())
		{
			// Sources not used for backup are never rechecked, even when their folder is on this
			// volume.
			if (!source.isUsingForBackup())
			{
				continue;
			}
			Path manifestPath = new Path(source.getArchiveFolderPath(), true);
			if (rootPath.contains(manifestPath))
			{
				// Used for both added and removed volumes; the source's own check decides whether
				// the manifest is now present or gone.
				source.checkManifestInitialization();
			}
		}
	}

	@Override
	public void initialVolumes(Collection<Volume> volumes)
	{
		// Startup volumes are only logged; no manifest check runs for them here.
		log.info("Initial volumes="+volumes, new Object[0]);
	}

	@Override
	public void changedVolumes(Collection<Volume> added, Collection<Volume> removed)
	{
		for (Volume vol : added)
		{
			log.debug("Checking sources for added volume="+vol, new Object[0]);
			checkManifests(vol.getRootDir());
		}
		for (Volume vol : removed)
		{
			log.debug("Checking sources for removed volume="+vol, new Object[0]);
			checkManifests(vol.getRootDir());
		}
	}
}
