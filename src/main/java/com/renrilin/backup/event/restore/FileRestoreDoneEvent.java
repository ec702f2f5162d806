package com.renrilin.backup.event.restore;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.AFileVersionEvent;
import com.renrilin.backup.manifest.IFileVersion;

/**
 * An event notifying that a file finished being restored.
 */
public class FileRestoreDoneEvent extends AFileVersionEvent
{
	/**
	 * Keep this value fixed. Changing it makes previously serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 3484769823195452891L;
	private final String actualOutputPath;

	/**
	 * @param client the BackupClient
	 * @param fileVersion the version of the file restored
	 */
	public FileRestoreDoneEvent(IBackupEntity client, IFileVersion fileVersion)
	{
		// Passing null here means the file kept its original path, overwriting any existing file.
		this(client, fileVersion, null);
	}

	/**
	 * @param client the BackupClient
	 * @param fileVersion the version of the file restored
	 * @param actualOutputPath null if overwritten, else the changed path (ie. c:\Foo [n].txt)
	 */
	public FileRestoreDoneEvent(IBackupEntity client, IFileVersion fileVersion, String actualOutputPath)
	{
		super(client, fileVersion);
		this.actualOutputPath = actualOutputPath;
	}

	/**
	 * @return null if overwrite, else the renamed filename
	 */
	public String getActualOutputPath()
	{
		return actualOutputPath;
	}

}
