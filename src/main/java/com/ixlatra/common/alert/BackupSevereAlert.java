/*
 * Passes only the last backup time to the AAlert constructor; the GUID constant is the simple
 * class name, shared by every instance whatever its time.
 */
package com.ixlatra.common.alert;

/**
 * Tells the user that the last backup is so old that the backup status is severe (its text takes the last backup's
 * time); the service also mails it through the authority once.
 */
public class BackupSevereAlert extends AAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = BackupSevereAlert.class.getSimpleName();

    public BackupSevereAlert(long lastBackupTime) {
        super(lastBackupTime);
    }
}
