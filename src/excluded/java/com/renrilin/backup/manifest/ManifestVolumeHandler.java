/*
 * Reacts to volume changes from the volume watcher. For every added or removed volume it walks the
 * backup manager's servers and, for each server in backup use whose archive folder lies under that
 * volume's root, asks it to recheck manifest initialization. The initial volume set is only
 * logged. No state is kept between calls.
 */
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
 * The ManifestVolumeHandler class handles changed volumes by checking to see if an added or removed volume contains the
 * archive folder of a Backup Source in use, and if so has that source check its manifest initialization.
 * 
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

    private void checkManifests(File volume)
    {
        // Root and archive paths are both built with the flag true, so the containment test below
        // compares them in the same form.
        final Path rootPath = new Path(fileUtilityService.getSafePath(volume), true);
        for (final IBackupServer source : this.backup.getBackupServers())
        {
            // Servers not used for backup are skipped even when their archive sits on this volume.
            if (source.isUsingForBackup())
            {
                final Path manifestPath = new Path(source.getArchiveFolderPath(), true);

                if (rootPath.contains(manifestPath))
                {
                    source.checkManifestInitialization();
                }
            }
        }
    }

    @Override
    public void initialVolumes(Collection<Volume> volumes)
    {
        // The startup volume list triggers no manifest check here.
        log.info("Initial volumes=" + volumes);
    }

    @Override
    public void changedVolumes(Collection<Volume> added, Collection<Volume> removed)
    {
        for (final Volume volume : added)
        {
            log.debug("Checking sources for added volume=" + volume);
            checkManifests(volume.rootDir());
        }

        // Removal runs the same check as addition, so a source whose archive volume vanished also
        // rechecks its manifest.
        for (final Volume volume : removed)
        {
            log.debug("Checking sources for removed volume=" + volume);
            checkManifests(volume.rootDir());
        }
    }

}
