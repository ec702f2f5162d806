package com.renrilin.backup.manifest;

import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Manifest removal helper.
 */
public class ManifestRemoval
{
	private static final Logger log = LoggerFactory.getLogger(ManifestRemoval.class);

	/**
	 * For matching a trailing path component that consists only of digits.
	 */
	public static final Pattern VALID_ARCHIVE_SUFFIX = Pattern.compile("/\\d+?$");

	protected static FileUtilityService fileUtilityService = new FileUtilityService();

	/**
	 * Wrapper that uses a SoftDeleteCode when using soft delete.
	 * 
	 * @param path
	 *            manifest path
	 * @param doSoftDelete
	 *            true for soft delete, false to hard-delete
	 * @param errorOnNotExist
	 *            log WARN level message if the manifest does not exist
	 */
	public static void removeManifest(String path, boolean doSoftDelete, boolean errorOnNotExist)
	{
		// false becomes a null code, which the three-argument overload treats as a hard delete.
		removeManifest(path, doSoftDelete ? SoftDeleteCode.DELETED : null, errorOnNotExist);
	}

	/**
	 * Wrapper that can use a provided SoftDeleteCode when using soft delete.
	 * 
	 * @param path
	 *            manifest path
	 * @param doSoftDelete
	 *            true for soft delete, false to hard-delete
	 * @param softDeleteCode
	 *            the code required for soft delete
	 * @param errorOnNotExist
	 *            log WARN level message if the manifest does not exist
	 */
	public static void removeManifest(String path, boolean doSoftDelete, SoftDeleteCode softDeleteCode, boolean errorOnNotExist)
	{
		// A true flag with a null code still ends in a hard delete, because only a non-null code
		// selects soft delete.
		removeManifest(path, doSoftDelete ? softDeleteCode : (SoftDeleteCode)null, errorOnNotExist);
	}

	/**
	 * Remove a manifest, either hard delete or move.
	 * <p>
	 * Expects a SoftDeleteCode to be provided to indicate that the delete must be a soft delete.
	 * 
	 * @param path
	 *            manifest path
	 * @param softDeleteCode
	 *            if non-null then must do soft-delete using this code
	 * @param errorOnNotExist
	 *            log WARN level message if the manifest does not exist
	 */
	public static void removeManifest(String path, SoftDeleteCode softDeleteCode, boolean errorOnNotExist)
	{
		// Made absolute so the suffix check sees the full path, and separators are normalized to
		// '/' because the pattern expects them.
		File file = fileUtilityService.newFile(path).getAbsoluteFile();

		// At this point we want to delete or cleanup this manifest but we want to be VERY careful first
		// Check that the path ends with a numeric component
		if (!(VALID_ARCHIVE_SUFFIX.matcher(fileUtilityService.fixSeparators(file.getAbsolutePath())).find()))
		{
			// Fail edit safety check
			log.warn("Could not remove computer backup directory. It doesn't match our path format: " + file, new Object[0]);
			// This check runs before the existence check, so a path without a numeric last
			// component is never deleted or moved. Example: ".../42" passes; ".../42a" and
			// "testmanifest" fail.
			return;
		}

		if (!file.exists())
		{
			if (errorOnNotExist)
			{
				log.warn("Could not remove computer backup directory.  It doesn't exist: " + file, new Object[0]);
			}
			return;
		}

		// Any non-null code means soft delete; the directory is moved, not removed.
		if (softDeleteCode != null)
		{
			softDelete(file, softDeleteCode);
		}
		else
		{
			// Failure is only logged; the caller gets no exception or result.
			if (fileUtilityService.deleteAll(file))
			{
				log.info("Deleted backup directory: " + file, new Object[0]);
			}
			else
			{
				log.warn("Could not delete backup directory: " + file, new Object[0]);
			}
		}
	}

	/**
	 * Move the manifest to a folder that retains its path so it is still identifiable.
	 * 
	 * The manifest moves into a folder of the same name, with "." + soft delete code + "." + timestamp appended.
	 */
	protected static void softDelete(File manifestDir, SoftDeleteCode softDeleteCode)
	{
		// Checked again because softDelete is also reachable directly.
		if (!manifestDir.exists())
		{
			return;
		}

		File softDeleteDir = null;
		int count = 0;
		long startTs = Time.getNowInMillis();

		do
		{
			// Candidate name is the manifest path + "." + code + "." + startTs. Example:
			// "/data/42" with startTs 1000 gives "/data/42.DELETED.1000" if the code prints as
			// DELETED. A name that already exists is retried with startTs + 1.
			softDeleteDir = fileUtilityService.newFile(manifestDir + "." + softDeleteCode + "." + startTs);
			count++;
			startTs++;
			// At most 100 candidates are tried; the 101st attempt throws before checking
			// existence.
			if (count > 100)
			{
				throw new RuntimeException("Failed to get a soft delete dir! count=" + count + ", manifestDir=" + manifestDir + ", softDeleteCode=" + softDeleteCode);
			}
		}
		while (softDeleteDir.exists());

		if (!fileUtilityService.ensurePath(softDeleteDir))
		{
			log.warn("Cannot move backup directory.  Failed to ensure soft delete dir: " + softDeleteDir, new Object[0]);
			// When the directory cannot be prepared the manifest stays in place; only a warning is
			// logged.
			return;
		}
		// Attempt move
		if (manifestDir.renameTo(softDeleteDir))
		{
			// A failed rename leaves the manifest where it was and is only logged.
			log.info("Moved files from " + manifestDir + " to " + softDeleteDir, new Object[0]);
		}
		else
		{
			log.warn("Backup directory move failed. Attemped to move from " + manifestDir + " to " + softDeleteDir, new Object[0]);
		}
	}

	/**
	 * Debug entry point to exercise the removal of a manifest.
	 */
	public static void main(String[] args)
	{
		// testing SoftDeleteCode only
		removeManifest("testmanifest", SoftDeleteCode.DELETED, false);
	}
}
