/*
 * Built like BackupSevereAlert from one last-backup time; only the class differs, so its GUID
 * constant, the simple class name, keeps the two alerts apart.
 */
package com.ixlatra.common.alert;

/**
 * Tells the user that the last backup is so old that the backup status is warning (its text takes the last backup's
 * time); the service also mails it through the authority once.
 */
public class BackupWarningAlert extends AAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = BackupWarningAlert.class.getSimpleName();

    public BackupWarningAlert(long lastBackupTime) {
        super(lastBackupTime);
    }
}
