package com.renrilin.backup.handler;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.handler.restoretool.ARestoreFileUtilityService;
import com.renrilin.backup.handler.restoretool.RestoreFileUtilityService;
import com.renrilin.backup.handler.restoretool.RestoreToolFileUtilityService;
import com.renrilin.backup.restore.RestoreJob;
import com.google.common.annotations.VisibleForTesting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Contains common objects and methods used by restore handler objects.
 */
public class AgentRestoreEnv
{
	private final IBackupEntity backupEntity;
	private final RestoreJob restoreJob;
	private final RestoreFileUtilityService fileUtilityService;
	private final BlockRestoreTool blockRestoreTool = new BlockRestoreTool();
	private final RestoreLocationTranslator restoreLocationTranslator = new RestoreLocationTranslatorImpl();

	private final RestoreLocationSettings restoreLocationSettings;
	/**
	 * Entries are never removed. Once checked, a path keeps its first answer for the life of this
	 * environment, even if the directory is later created or deleted.
	 */
	private final Map<String, Boolean> destDirExistsCache = new ConcurrentHashMap<>();
	/**
	 * Starts true and only ever moves to false; nothing resets it.
	 */
	private final AtomicBoolean alternateLocationUsable = new AtomicBoolean(true);

	public AgentRestoreEnv(IBackupEntity backupEntity, RestoreJob restoreJob)
	{
		// Callers without location settings get RestoreLocationSettings.EMPTY.
		this(backupEntity, restoreJob, RestoreLocationSettings.EMPTY);
	}

	public AgentRestoreEnv(IBackupEntity backupEntity, RestoreJob restoreJob,
		RestoreLocationSettings settings)
	{
		// restoreJob is dereferenced here, so it must not be null. Its isUsingRestoreTool() flag
		// chooses which file utility service is used.
		this(backupEntity, restoreJob,
			restoreJob.isUsingRestoreTool() ? new RestoreToolFileUtilityService() : new RestoreFileUtilityService(),
			settings);
	}

	@VisibleForTesting
	public AgentRestoreEnv(IBackupEntity backupEntity, RestoreJob restoreJob,
		RestoreFileUtilityService fileUtilityService)
	{
		this(backupEntity, restoreJob, fileUtilityService, RestoreLocationSettings.EMPTY);
	}

	@VisibleForTesting
	public AgentRestoreEnv(IBackupEntity backupEntity, RestoreJob restoreJob,
		RestoreFileUtilityService fileUtilityService, RestoreLocationSettings settings)
	{
		this.backupEntity = backupEntity;
		this.restoreJob = restoreJob;
		this.fileUtilityService = fileUtilityService;
		this.restoreLocationSettings = settings;
	}

	public RestoreJob getRestoreJob()
	{
		return restoreJob;
	}

	public IBackupEntity getBackupEntity()
	{
		return backupEntity;
	}

	public ARestoreFileUtilityService getRestoreFileUtilityService()
	{
		return fileUtilityService;
	}

	/**
	 * Determines if a directory exists at the specified path. This checks the file system if no cached value exists.
	 * @param path full pathname of directory
	 * @return <code>true</code> if there is a directory or <code>false</code> if there is no directory, or the path is
	 * to a file
	 */
	public boolean isExistingDestinationDir(String path)
	{
		// computeIfAbsent makes the check-and-store atomic per path, so concurrent callers share
		// one file-system lookup. ConcurrentHashMap rejects a null path with NullPointerException.
		return destDirExistsCache.computeIfAbsent(
			path, p -> fileUtilityService.isDirectory(fileUtilityService.newFile(p))).booleanValue();
	}

	/**
	 * Checks if the alternative destination is usable, usually that it exists.
	 * @return <code>true</code> is usable, otherwise <code>false</code>
	 */
	public boolean isAlternateLocationUsable()
	{
		return alternateLocationUsable.get();
	}

	/**
	 * Marks the alternate destination as unusable, if not already marked unusable.
	 * @return <code>true</code> if the status is changed, otherwise <code>false</code>
	 */
	public boolean markAlternateLocationUnusable()
	{
		// compareAndSet lets exactly one caller see true, even across threads. Only the first
		// caller acts on the change, for example by reporting it once.
		return alternateLocationUsable.compareAndSet(true, false);
	}

	public BlockRestoreTool getBlockRestoreTool()
	{
		return blockRestoreTool;
	}

	/**
	 * Returns the component handling file location logic. For example, the location of directories where metadata is
	 * stored.
	 * @return restore location translator
	 */
	public RestoreLocationTranslator getRestoreLocationTranslator()
	{
		return restoreLocationTranslator;
	}

	public RestoreLocationSettings getRestoreLocationSettings()
	{
		return restoreLocationSettings;
	}

	@Override
	public String toString()
	{
		final StringBuilder buffer = new StringBuilder();
		buffer.append("AgentRestoreEnv[");
		buffer.append("restoreJob = ").append(restoreJob);
		buffer.append("]");
		return buffer.toString();
	}
}
