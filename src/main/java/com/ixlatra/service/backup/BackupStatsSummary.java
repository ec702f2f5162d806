/*
 * Collects one serializable snapshot of the backup's state for the desktop, filled through setters
 * and one flag method that only adds. Activities only grow: addActivities ORs flags in and
 * isActivities tests them, so a summary is built fresh rather than reset. The license is set
 * together with the backup stats because both come in one call. toString prints every field,
 * including those that have no getter.
 */
package com.ixlatra.service.backup;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.path.ScanStats;

import java.io.Serializable;

/**
 * What the backup of this computer is doing as a whole, for the desktop: the activities running (flags that the
 * backup controller adds: 1 backing up, 2 receiving a backup, 4 schedule running, 8 restoring, 16 scanning,
 * 32 validating, 64 authorized), until when the system is paused and whether it is busy, the scan stats, the stats
 * of the backup reported (a BackupStats, with the license it is shown under), the last backup time, the computers
 * restored from and received from, and the backup status.
 */
public class BackupStatsSummary implements Serializable {

    /**
     * Fixed, so the serialized form carries this number rather than one the runtime computes from
     * the class.
     */
    private static final long serialVersionUID = 360406399811655882L;

    /**
     * A bit set of the activity flags listed on the class; it starts at 0, meaning no activity.
     */
    private int activities;
    private long resumeSystemTime;
    private boolean systemBusy;
    private ScanStats scanStats;
    /**
     * Held as a plain Serializable so this class does not depend on the stats type; its setter
     * always pairs it with a license.
     */
    private Serializable backupStats;
    private ILicense license;
    private long lastBackupTime;
    private long restoringFromComputer;
    private long receivingComputer;
    /**
     * Held as a plain Enum so any enum can be carried; toString prints its constant name unless
     * that enum overrides toString.
     */
    private Enum<?> backupStatus;

    /**
     * Sets the given bits and never clears any: with 1 already set, addActivities(16) leaves 17,
     * and a later addActivities(1) keeps it at 17.
     */
    public void addActivities(int activities) {
        this.activities |= activities;
    }

    /**
     * True when any of the given activity flags is set.
     */
    public boolean isActivities(int activities) {
        // Example: with activities 17, a query of 8|16 gives 17 & 24 = 16, so true; a query of 8
        // alone gives 0, so false; a query of 0 is always false.
        return (this.activities & activities) != 0;
    }

    public long getResumeSystemTime() {
        return this.resumeSystemTime;
    }

    public void setResumeSystemTime(long resumeSystemTime) {
        this.resumeSystemTime = resumeSystemTime;
    }

    public boolean isSystemBusy() {
        return this.systemBusy;
    }

    public void setSystemBusy(boolean systemBusy) {
        this.systemBusy = systemBusy;
    }

    public void setScanStats(ScanStats scanStats) {
        this.scanStats = scanStats;
    }

    /**
     * @param backupStats a BackupStats
     */
    public void setBackupStats(Serializable backupStats, ILicense license) {
        this.backupStats = backupStats;
        this.license = license;
    }

    public long getLastBackupTime() {
        return this.lastBackupTime;
    }

    public void setLastBackupTime(long lastBackupTime) {
        this.lastBackupTime = lastBackupTime;
    }

    public void setRestoringFromComputer(long restoringFromComputer) {
        this.restoringFromComputer = restoringFromComputer;
    }

    public void setReceivingComputer(long receivingComputer) {
        this.receivingComputer = receivingComputer;
    }

    /**
     * @param backupStatus a CPRule.BackupStatus
     */
    public void setBackupStatus(Enum<?> backupStatus) {
        this.backupStatus = backupStatus;
    }

    @Override
    public String toString() {
        return "BackupStatsSummary[ activities=" + this.activities + ", resumeSystemTime=" + this.resumeSystemTime
                + ", systemBusy=" + this.systemBusy + ", lastBackupTime=" + this.lastBackupTime
                + ", restoringFromComputer=" + this.restoringFromComputer + ", receivingComputer="
                + this.receivingComputer + ", backupStatus=" + this.backupStatus + ", scanStats=" + this.scanStats
                + ", backupStats=" + this.backupStats + ", license=" + this.license + " ]";
    }
}
