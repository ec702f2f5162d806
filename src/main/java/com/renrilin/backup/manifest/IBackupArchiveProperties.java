/*
 * Lets manifest code read and update archive-wide state kept as properties. The setters return an
 * IBackupArchiveProperties, so several updates can be chained in one expression. store and
 * storePeriodically are the two ways to persist, and only storePeriodically declares IOException.
 * The reduce state type is nested in BackupArchiveProperties.
 */
package com.renrilin.backup.manifest;

import java.io.IOException;

/**
 * The properties of an archive's manifest that both sides keep (cp.properties): its migration, reduction and
 * keep-block state, when maintenance last ran and verified blocks, and whether a user asked for it. The target side adds its own in ITargetArchiveProperties.
 */
public interface IBackupArchiveProperties {

	boolean isMigrationNeeded();

	boolean isReducing();

	BackupArchiveProperties.ReduceState getReduceState();

	IBackupArchiveProperties setReduceState(BackupArchiveProperties.ReduceState state);

	byte getKeepBlockState();

	IBackupArchiveProperties setKeepBlockState(byte value);

	long getLastMaintenanceTimestamp();

	long getLastVerifyBlocksTimestamp();

	IBackupArchiveProperties setLastVerifyBlocksTimestamp(long value);

	IBackupArchiveProperties setVerifySourceLength(boolean value);

	boolean isUserRequested();

	IBackupArchiveProperties setUserRequested(boolean value);

	IBackupArchiveProperties setLastBackupTimestamp(long value);

	IBackupArchiveProperties setLastCompletedBackupTimestamp(long value);

	void store();

	void storePeriodically() throws IOException;
}
