package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.file.ManifestDataFiles;
import com.renrilin.backup.save.BackupStats;

/**
 * Provide a way for certain pieces of agent manifest functionality (namely, per-backupSet requests), to either be
 * relegated to operate within the context of a specific backup set, or within the context of client wide activity. This
 * interface also used so that appropriate callbacks can be made available to the resource controller. Callbacks are
 * typically the responsibility of the owner of the appropriate resource.
 */
public interface IAgentManifestContext {

    ManifestDataFiles getDataFiles();

    /**
     * Stats for whichever context this is: one backup set or client-wide activity.
     */
    BackupStats getStats();

    BackupId getBackupId();

    boolean isSourceManifest();

    long getTargetId();

    long getSourceId();

}
