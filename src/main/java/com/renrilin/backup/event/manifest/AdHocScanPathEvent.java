/*
 * Event that carries a backup client and a path to scan ad hoc; the path is fixed at construction.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.io.path.Path;

public class AdHocScanPathEvent extends ABackupEntityEvent
{
    private static final long serialVersionUID = -8394168208145434163L;

    private final Path path;

    public AdHocScanPathEvent(IBackupClient backupTarget, Path path)
    {
        super(backupTarget);
        this.path = path;
    }

    public Path getPath()
    {
        return this.path;
    }
}
