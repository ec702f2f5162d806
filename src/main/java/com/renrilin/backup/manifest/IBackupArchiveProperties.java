package com.renrilin.backup.manifest;

/**
 * The properties of an archive's manifest that both sides keep (cp.properties): its migration, reduction and
 * keep-block state. The target side adds its own in ITargetArchiveProperties.
 */
public interface IBackupArchiveProperties {

	boolean isMigrationNeeded();

	boolean isReducing();

	BackupArchiveProperties.ReduceState getReduceState();

	IBackupArchiveProperties setReduceState(BackupArchiveProperties.ReduceState state);

	byte getKeepBlockState();

	IBackupArchiveProperties setKeepBlockState(byte value);

	void store();
}
