/*
 * Holds three pieces of restore state that are built once and handed to each RestoreHandler2: the
 * manifest, the config and one BlockRestoreTool. The first constructor opens the manifest itself,
 * while the second takes one that is already open.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.handler.BlockRestoreTool;
import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.backup.manifest.ManifestManager;

/**
 * The state a local restore (one without a backup entity or session) shares across its files: the archive's
 * manifest, opened once, the backup config (whether restored blocks are checksummed) and the block restore tool's
 * buffers. Used by ArchiveDumpTool with RestoreHandler2.
 */
public class RestoreEnv2 {

	private final AgentManifest manifest;
	private final BackupConfig backupConfig;
	/**
	 * Created with the environment and shared by every file restored through it, so each
	 * RestoreHandler2 builds its legacy restore tool over this same instance.
	 */
	private final BlockRestoreTool blockRestoreTool = new BlockRestoreTool();

	public RestoreEnv2(ManifestManager manifestMgr, BackupConfig backupConfig) {
		this(manifestMgr.openManifest(), backupConfig);
	}

	/** Over a manifest already open (a local restore queue's, which closes it with its own environment). */
	public RestoreEnv2(AgentManifest manifest, BackupConfig backupConfig) {
		this.manifest = manifest;
		this.backupConfig = backupConfig;
	}

	public AgentManifest getManifest() {
		return manifest;
	}

	public BackupConfig getBackupConfig() {
		return backupConfig;
	}

	public BlockRestoreTool getBlockRestoreTool() {
		return blockRestoreTool;
	}
}
