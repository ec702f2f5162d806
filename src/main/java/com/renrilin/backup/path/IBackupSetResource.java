/*
 * Declares what backup set code may ask of its surroundings: a check that stops a scan or watch by
 * throwing ControlException, requests to rescan or wake the scanner and selector, and access to
 * shared pieces such as root paths, metadata handling, ciphers and backup clients.
 */
package com.renrilin.backup.path;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.io.ControlException;
import com.renrilin.io.filewatcher.IBackupPathsListener;
import com.renrilin.os.RootPaths;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.throttle.IThrottlerInstance;

public interface IBackupSetResource
{
    String getCachePath();

    /**
     * Called repeatedly during work. Returning normally means go on, and throwing means stop.
     */
    void check( final BackupSet backupSet, final boolean scan )
        throws ControlException;

    void rescanDueToChange( final BackupSet backupSet );

    void rescanDueToError( final BackupSet backupSet );

    void sendEvent( final IBackupEvent event );

    void updateWatchPaths( final boolean wakeupBackupScanner );

    IBackupPathsListener getBackupPathsListener();

    IMetadataHandler getMetadataHandler();

    BackupCiphers getBackupCiphers();

    RootPaths getRootPaths();

    void wakeupBackupScanner();

    void wakeupBackupSelector( final WakeupCode code );

    void updateBackupFrequency( final BackupSet backupSet, final long backupFrequency );

    BackupClientV1 getBackupClient( final long targetGuid );

    void updateBackupSets();

    IThrottlerInstance getThrottlerInstance();

}
