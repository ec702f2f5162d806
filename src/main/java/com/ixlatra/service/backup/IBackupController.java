/*
 * Lets Guice-built services reach the backup without depending on the service class. Through it
 * they register and unregister backup listeners, fetch the backup manager and report model
 * changes, all through the one object the service binds.
 */
package com.ixlatra.service.backup;

import com.ixlatra.service.model.Model;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.event.IListener;

/**
 * The service's backup as the Guice-built services see it (the service binds itself to it): its backup listeners
 * and the backup manager it runs.
 */
public interface IBackupController {

    /**
     * @return the listener registered for the backup's events, to hand to {@link #removeBackupListener(IListener)}
     */
    IListener addBackupListener(IBackupListener listener);

    void removeBackupListener(IListener listener);

    /**
     * The backup manager of the service (null while it has none).
     */
    BackupManager getBackupController();

    /**
     * A model the backup follows changed (the social network: the v3 engine's plan network service hands it on).
     */
    void modelChanged(Model model);
}
