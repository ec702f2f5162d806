/*
 * Each constant names one kind of event: setup and licensing, manager start and stop, enabling,
 * target validation, readiness and usage changes, stops, run window, maintenance, space, scanning,
 * disconnects, or a service command.
 */
package com.renrilin.backup;

/**
 * Why the backup selector was woken up; logged by the selector with each pass it runs.
 */
public enum WakeupCode {
    SetUp,
    SetLicense,
    StartBackupManager,
    StopBackupManager,
    EnableBackup,
    DisableBackup,
    ValidateTargets,
    ValidationDone,
    ValidationNeededMaintenance,
    BackupReady,
    BackupNotReady,
    UsingForBackup,
    NotUsingForBackup,
    BackupStopped,
    BackupRunWindowChanged,
    RestoreStopped,
    ArchiveMaintenance,
    CacheMaintenance,
    OutOfSpace,
    ScanStarted,
    FileCheckDone,
    Disconnect,
    SelectorStopped,
    ServiceCommand
}
