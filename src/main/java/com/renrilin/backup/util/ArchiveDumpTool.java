/*
 * Restores every file version in one archive's target manifest into a new {guid}.restore
 * directory, walking the manifest tree depth first from the root and handing each version to a
 * RestoreHandler2 with a local, validating restore job. The constructor checks the paths, decides
 * from a last_fileid marker whether the run resumes, builds the directory layout and file logging,
 * and opens the manifest manager; run then drives the recursive restoreData/restoreFile walk.
 * Deleted entries go through a second job that writes their closest older non-deleted version
 * under a separate deleted directory. During the walk, restoreFile throttles a free-space check
 * and the marker write, and the shared counters feed the progress and final status lines that main
 * prints.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.DataKey;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.handler.rule.BackupRuleFactory;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManagerPool;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionHistory;
import com.renrilin.backup.manifest.target.TargetManifest;
import com.renrilin.backup.manifest.target.TargetManifestManager;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.FileCopier;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.DiskSpace;
import com.renrilin.throttle.ThrottlerManager;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * A command line tool that restores the contents of an archive directory to a local target directory. The data is
 * decrypted with the given data key, and an interrupted restore can be resumed from the last recorded file id.
 */
public class ArchiveDumpTool {

	private static Logger log = LoggerFactory.getLogger(ArchiveDumpTool.class);

	/**
	 * Largest allowed capacity ratio of the target disk; checkFreeSpace aborts the restore with
	 * OutOfSpaceException once the ratio goes above 0.95.
	 */
	private static final double MIN_TARGET_CAPACITY = 0.95;
	/**
	 * Milliseconds between disk checks (30 s); because lastTargetCapacityCheckTime starts at 0,
	 * the first restored file always triggers a check.
	 */
	private static final long TARGET_CAPACITY_CHECK_INTERVAL = 30 * 1000;
	/**
	 * Milliseconds between writes of the resume marker (60 s), so an interrupted run can redo up
	 * to about a minute of already restored files.
	 */
	private static final long RESUME_MARKER_INTERVAL = 60 * 1000;
	private long lastTargetCapacityCheckTime = 0;
	private long lastResumeMarkerTime = 0;

	private final TargetManifestManager manifestMgr;
	private final RestoreJob restoreJob;
	/**
	 * Set only when deleted files are included, otherwise null; restoreFile returns before using
	 * it for deleted versions when includeDeleted is false.
	 */
	private final RestoreJob deletedFilesRestoreJob;
	/**
	 * Wraps the manifest manager and a config with restore checksums on; every RestoreHandler2 and
	 * the deleted-version lookup read through it.
	 */
	private final RestoreEnv2 env;
	private final Control control;
	private final boolean includeDeleted;
	private final File targetDir;
	/**
	 * Holds the hex id of the most recently attempted file; it exists only while a restore is
	 * unfinished and run deletes it after a complete walk.
	 */
	private final File lastFileIdFile;

	/**
	 * Non-null while the walk is still skipping toward the recorded resume point; restoreData
	 * clears it when that id is reached, which turns isResuming false for the rest of the run.
	 */
	private FileId resumeFileId;
	/**
	 * Together with restoredFileCount this counts attempts, which decides when restoreFile prints
	 * progress and what main reports at the end.
	 */
	private int restoreErrorCount = 0;
	private int restoredFileCount = 0;

	public static final String DATA_KEY_OPT = "key";
	public static final String ARCHIVE_SOURCE_PATH_OPT = "src";
	public static final String TARGET_PATH_OPT = "tgt";
	public static final String IGNORE_DELETED_OPT = "ignore-deleted";

	/**
	 * Sets up the restore tool to dump the contents of an archive directory to a target directory.
	 * 
	 * @param dataKey The encryption key for the files being restored.
	 * @param sourcePath This is the archive directory. Its name must be the archive guid, and it must contain a guid
	 *        marker file with the same name.
	 * @param targetParentPath This is the parent target directory. A {guid}.restore directory will be created in this
	 *        target directory.
	 * @param includeDeleted Setting this to true will restore the closest older non-deleted version of deleted files.
	 *        When restored, these deleted files will be placed in a "deleted" directory.
	 */
	public ArchiveDumpTool(DataKey dataKey, String sourcePath, String targetParentPath, boolean includeDeleted) {
		// Fails before anything is created if a path is bad; the returned guid names the target
		// directory, e.g. source /data/123 gives parent/123.restore.
		long archiveGuid = validateSourcePath(sourcePath);
		validateTargetParentPath(targetParentPath);

		String targetPath = targetParentPath + File.separator + archiveGuid + ".restore";
		this.includeDeleted = includeDeleted;
		lastFileIdFile = new File(targetPath + File.separator + "last_fileid");
		// The marker must be read before the target directory is handled, because its presence
		// decides whether createTargetPath demands a new directory or an existing one.
		resumeFileId = getLastFileId();

		if (resumeFileId != null) {
			// Printed before configureLogging runs, so this line does not reach restore.log.
			logAndPrint("Attempting to resume from fileId: " + resumeFileId);
		}

		createTargetPath(targetPath, isResuming());
		targetDir = new File(targetPath);
		// Needs targetDir already set, since the log files live under its logs subdirectory.
		configureLogging();

		ManifestConfiguration config =
				new ManifestConfiguration(sourcePath, archiveGuid, 42, false, false, 4242538496L);
		manifestMgr = ManifestManagerPool.getTargetInstance(config, ThrottlerManager.NO_THROTTLE);

		BackupRuleFactory.initialize(null);

		String rootPath = targetPath + File.separator + "root";
		String deletedPath = targetPath + File.separator + "deleted";

		// A fresh run creates root, plus deleted when requested; a resumed run instead requires
		// the layout to match the current option, so ignore-deleted must be given the same way as
		// in the interrupted run.
		if (!isResuming()) {
			if (!new File(rootPath).mkdir()) {
				throw new RuntimeException("Could not create root restore dir: " + rootPath);
			}
			if (this.includeDeleted) {
				if (!new File(deletedPath).mkdir()) {
					throw new RuntimeException("Could not create deleted file restore dir: " + deletedPath);
				}
			}
		} else {
			if (!new File(rootPath).exists()) {
				throw new RuntimeException("Root restore dir does not exist: " + rootPath);
			}

			if (this.includeDeleted && !new File(deletedPath).exists()) {
				throw new RuntimeException("Deleted file restore dir does not exist: " + deletedPath);
			}

			if (!this.includeDeleted && new File(deletedPath).exists()) {
				throw new RuntimeException("Deleted file restore dir exists, but we're ignoring deleted files: "
						+ deletedPath);
			}
		}

		// Normal versions restore into root; includeDeleted stays false here because deleted
		// versions go through the second job.
		restoreJob = new RestoreJob(-1, manifestMgr.getBackupId());
		restoreJob.setIncludeDeleted(false);
		restoreJob.setRestorePath(rootPath);
		restoreJob.setLocalRestore(true);
		restoreJob.setDataKey(dataKey);
		restoreJob.setValidate(true);

		if (this.includeDeleted) {
			deletedFilesRestoreJob = new RestoreJob(-1, manifestMgr.getBackupId());
			deletedFilesRestoreJob.setIncludeDeleted(true);
			deletedFilesRestoreJob.setRestorePath(deletedPath);
			deletedFilesRestoreJob.setLocalRestore(true);
			deletedFilesRestoreJob.setDataKey(dataKey);
			deletedFilesRestoreJob.setValidate(true);
		}
		else {
			deletedFilesRestoreJob = null;
		}

		// enables crc checks on the data
		BackupConfig backupConfig = new BackupConfig();
		backupConfig.checksumIncomingRestoreData.setValue(true);
		env = new RestoreEnv2(manifestMgr, backupConfig);

		// check() never throws, so nothing halts a handler through this control.
		control = new Control() {
			public void check() throws ControlException {
			}
		};
	}

	private boolean isResuming() {
		return resumeFileId != null;
	}

	/**
	 * Parses the directory name as a long and requires a same-named marker file inside, e.g.
	 * /data/123 needs /data/123/123; a non-numeric name turns the NumberFormatException into a
	 * RuntimeException, while the marker error passes through the catch unchanged.
	 */
	private static long validateSourcePath(String sourcePath) {
		File sourceFile = new File(sourcePath);
		if (!sourceFile.exists()) {
			throw new RuntimeException("Source path does not exist: " + sourcePath);
		}
		if (!sourceFile.isDirectory()) {
			throw new RuntimeException("Source path is not a directory: " + sourcePath);
		}
		if (!sourceFile.canRead()) {
			throw new RuntimeException("Source path is not readable: " + sourcePath);
		}
		try {
			long archiveGuid = Long.valueOf(sourceFile.getName());
			File guidMarkerFile = new File(sourceFile.getAbsolutePath() + File.separator + archiveGuid);
			if (!guidMarkerFile.exists()) {
				throw new RuntimeException("Missing expected guid marker file: " + guidMarkerFile.getAbsolutePath());
			}
			return archiveGuid;
		} catch (NumberFormatException e) {
			throw new RuntimeException("Archive name is not a guid: " + sourceFile.getName());
		}
	}

	private static void validateTargetParentPath(String targetParentPath) {
		File targetParentFile = new File(targetParentPath);
		if (!targetParentFile.exists()) {
			throw new RuntimeException("Target parent does not exist: " + targetParentPath);
		}
		if (!targetParentFile.isDirectory()) {
			throw new RuntimeException("Target parent path is not a directory: " + targetParentPath);
		}
	}

	/**
	 * A fresh run refuses an existing target and a resumed run refuses a missing one; either
	 * failure stops the constructor before the manifest is opened.
	 */
	private static void createTargetPath(String targetPath, boolean resuming) {
		File targetFile = new File(targetPath);
		if (!resuming) {
			if (targetFile.exists()) {
				throw new RuntimeException("Target path already exists: " + targetPath);
			}
			if (!targetFile.mkdir()) {
				throw new RuntimeException("Unable to create target directory: " + targetPath);
			}
		} else {
			if (!targetFile.exists()) {
				throw new RuntimeException("Attempting resume but target directory does not exist: " + targetPath);
			}
		}
	}

	private void configureLogging() {
		// The tool's lines (com.renrilin.logging) and the restore's go through log4j2: its root logger gets the file.
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		Configuration logConfig = context.getConfiguration();
		String filePath = targetDir.getAbsolutePath() + File.separator + "logs" + File.separator + "restore.log";
		// Rolls over at 250 MiB (262,144,000 bytes) and keeps up to 10 numbered older files,
		// restore.log.1 onward.
		int numVersions = 10;
		long sizeLimit = 250 * 1024 * 1024;
		// create a new file appender
		RollingFileAppender fileAppender = RollingFileAppender.newBuilder().setName(filePath).withFileName(filePath)
				.withFilePattern(filePath + ".%i").setConfiguration(logConfig)
				.setLayout(PatternLayout.newBuilder().withPattern(Layout42.PATTERN).withConfiguration(logConfig).build())
				.withPolicy(SizeBasedTriggeringPolicy.createPolicy(String.valueOf(sizeLimit)))
				.withStrategy(DefaultRolloverStrategy.newBuilder().withMax(String.valueOf(numVersions)).withConfig(logConfig).build())
				.build();
		fileAppender.start();
		fileAppender.getManager().rollover(); // create a new log file on start
		// Attached at INFO to the root logger so output from the restore classes lands in the same
		// file; updateLoggers makes existing loggers pick up the change.
		logConfig.getRootLogger().addAppender(fileAppender, Level.INFO, null);
		context.updateLoggers();
	}

	private static void logAndPrint(String msg) {
		System.out.println(msg);
		log.info(msg);
	}

	private boolean run() {
		// The manifest is closed in finally whatever the outcome, including the RuntimeException
		// thrown when the root cannot be listed.
		TargetManifest manifest = manifestMgr.openManifest();
		try {
			SecureFileVersionSet children;
			try {
				children = manifest.getChildrenFileVersions(FileId.ROOT_ID, 0, includeDeleted);
			} catch (IOException e) {
				throw new RuntimeException("Could not list root children; Nothing to do", e);
			}
			if (children != null) {
				for (SecureFileVersion fv : children.getFileVersions()) {
					restoreData(manifest, fv);
				}
			}
			// The restore is complete, so the resume marker is no longer needed
			lastFileIdFile.delete();
			return true;
		} catch (FileCopier.OutOfSpaceException e) {
			logAndPrint("Out of disk space aborting");
			return false;
		} finally {
			manifestMgr.closeManifest(manifest);
		}
	}

	/**
	 * Pre-order depth-first walk: a node is handled before its children, so a resumed run repeats
	 * the same order and skips restores until the recorded id appears; that file itself is not
	 * restored again, only what follows it. If the id never appears, no file is restored.
	 */
	private void restoreData(TargetManifest manifest, SecureFileVersion fileVersion)
			throws FileCopier.OutOfSpaceException {
		if (isResuming()) {
			if (resumeFileId.equals(fileVersion.getFileId())) {
				logAndPrint("Found resume location: " + fileVersion.getFileId());
				resumeFileId = null;
			}
		} else {
			restoreFile(manifest, fileVersion);
		}

		// A failure to list children is logged and that whole subtree is skipped without raising
		// restoreErrorCount.
		SecureFileVersionSet children = null;
		try {
			children = manifest.getChildrenFileVersions(fileVersion.getFileId(), 0, includeDeleted);
		} catch (Exception e) {
			log.error("Unable to restore; could not list children files of: {}", fileVersion, e);
		}
		if (children != null) {
			for (SecureFileVersion fv : children.getFileVersions()) {
				restoreData(manifest, fv);
			}
		}
	}

	private void logAndPrintProgress() {
		logAndPrint("Restored " + restoredFileCount + " files; " + restoreErrorCount + " failed files");
	}

	private void restoreFile(TargetManifest manifest, SecureFileVersion fileVersion) throws FileCopier.OutOfSpaceException {
		// Progress prints when the attempt count is a multiple of 1000, counting 0, so the first
		// file prints a 0/0 line and, for example, 995 restored plus 5 failed prints before the
		// next attempt.
		if ((restoreErrorCount + restoredFileCount) % 1000 == 0) {
			logAndPrintProgress();
		}
		// Called outside the try so its OutOfSpaceException reaches run instead of being counted
		// as a file error.
		checkFreeSpace();

		try {
			RestoreHandler2 restoreHandler;

			if (fileVersion.getVersion().isDeleted()) {
				if (!includeDeleted) {
					log.warn("includeDeleted is false; ignoring deleted fileVersion={}", fileVersion);
					return;
				}

				// A deleted entry is restored from the closest non-deleted version at the entry's
				// timestamp in its version history; a missing history or no such version counts as
				// one failed file.
				VersionHistory vh = env.getManifest().getFileManifest().getVersionHistory(fileVersion.getFileId());
				Version version = vh != null ? vh.getClosestNonDeletedVersion(fileVersion.getTimestamp()) : null;
				if (version == null) {
					log.error("Unable to restore; Could not find older non-deleted version of fileVersion={}",
							fileVersion);
					restoreErrorCount++;
					return;
				}

				// Keeps the original backup file but swaps in the older version, and restores
				// through the job rooted at the deleted directory.
				SecureFileVersion closestNonDeletedVersion = new SecureFileVersion(fileVersion.getBackupFile(), version);
				restoreHandler = new RestoreHandler2(env, control, deletedFilesRestoreJob, closestNonDeletedVersion);
			} else {
				restoreHandler = new RestoreHandler2(env, control, restoreJob, fileVersion);
			}

			RestoreResult result = restoreHandler.executeLocalRestore();
			// Recorded after the attempt whether it succeeded or not, using the traversal's own id
			// so a resume can match it; an exception from the handler skips this.
			recordLastFileId(fileVersion.getFileId());
			if (result.isOk()) {
				restoredFileCount++;
			} else {
				log.error("Unable to restore; fileVersion={}, result={}", fileVersion, result);
				restoreErrorCount++;
			}
		} catch (Exception e) {
			log.error("Unable to restore; fileVersion={}", fileVersion, e);
			restoreErrorCount++;
		}
	}

	/**
	 * Checks at most every 30 seconds; the timestamp is only advanced after a passing check, so a
	 * throw leaves it unchanged.
	 */
	private void checkFreeSpace() throws FileCopier.OutOfSpaceException {
		if (System.currentTimeMillis() - lastTargetCapacityCheckTime < TARGET_CAPACITY_CHECK_INTERVAL) {
			return;
		}

		DiskSpace diskSpace = DiskSpace.getDiskSpace(targetDir);
		if (diskSpace.getCapacityRatio() > MIN_TARGET_CAPACITY) {
			throw new FileCopier.OutOfSpaceException();
		}
		lastTargetCapacityCheckTime = System.currentTimeMillis();
	}

	/**
	 * Reads the first line as hex; a read error yields null, so the run counts as fresh and
	 * createTargetPath then rejects the existing target directory.
	 */
	private FileId getLastFileId() {
		try {
			if (!lastFileIdFile.exists()) {
				return null;
			}
			String hex = Files.readFirstLine(lastFileIdFile, Charset.forName("UTF-8"));
			return new FileId(ByteArray.fromHex(hex));
		} catch (IOException e) {
			logAndPrint("Problem reading last restored fileId; " + LangUtils.dumpStack(e));
		}
		return null;
	}

	private void recordLastFileId(FileId fileId) {
		// lastResumeMarkerTime starts at 0, so the first attempted file is always written; later
		// files within 60 seconds are skipped, and the time advances even when the write fails.
		if (System.currentTimeMillis() - lastResumeMarkerTime < RESUME_MARKER_INTERVAL) {
			return;
		}
		try {
			// Overwrites the whole file, so it only ever holds the latest id.
			com.google.common.io.Files.write(fileId.asHex(), lastFileIdFile, Charset.forName("utf-8"));
		} catch (IOException e) {
			logAndPrint("Problem storing last restored fileId; " + LangUtils.dumpStack(e));
		}
		lastResumeMarkerTime = System.currentTimeMillis();
	}

	/**
	 * Exit codes: 0 after help, 1 for a missing required option, 2 when run reports out of space;
	 * a completed run returns normally even with file errors, which only show in the final line.
	 */
	public static void main(String[] args) throws ParseException {
		Options options = new Options();

		OptionBuilder.withArgName("data_key");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Archive data key");
		OptionBuilder.withLongOpt(DATA_KEY_OPT);
		options.addOption(OptionBuilder.create());

		OptionBuilder.withArgName("source_path");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Archive source path\nExample: /manifest/560623137105521305");
		OptionBuilder.withLongOpt(ARCHIVE_SOURCE_PATH_OPT);
		options.addOption(OptionBuilder.create());

		OptionBuilder.withArgName("target_path");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Target path\nExample: /tmp/archive_dump");
		OptionBuilder.withLongOpt(TARGET_PATH_OPT);
		options.addOption(OptionBuilder.create());

		OptionBuilder.withDescription("Ignore deleted files when restoring");
		OptionBuilder.withLongOpt(IGNORE_DELETED_OPT);
		options.addOption(OptionBuilder.create());

		options.addOption("h", "help", false, "Print this message");

		CommandLine line = new GnuParser().parse(options, args);

		if (line.hasOption("h")) {
			printUsageAndExit(options, 0);
		}

		if (!line.hasOption(DATA_KEY_OPT)) {
			System.out.println("Missing required param: " + DATA_KEY_OPT);
			printUsageAndExit(options, 1);
		}

		if (!line.hasOption(ARCHIVE_SOURCE_PATH_OPT)) {
			System.out.println("Missing required param: " + ARCHIVE_SOURCE_PATH_OPT);
			printUsageAndExit(options, 1);
		}

		if (!line.hasOption(TARGET_PATH_OPT)) {
			System.out.println("Missing required param: " + TARGET_PATH_OPT);
			printUsageAndExit(options, 1);
		}

		DataKey dataKey = new DataKey(line.getOptionValue(DATA_KEY_OPT));
		String sourcePath = line.getOptionValue(ARCHIVE_SOURCE_PATH_OPT);
		String targetPath = line.getOptionValue(TARGET_PATH_OPT);
		// Deleted files are included unless --ignore-deleted is given.
		boolean includeDeleted = !line.hasOption(IGNORE_DELETED_OPT);

		ArchiveDumpTool tool = new ArchiveDumpTool(dataKey, sourcePath, targetPath, includeDeleted);
		if (!tool.run()) {
			tool.logAndPrintProgress();
			logAndPrint("FAIL");
			System.exit(2);
		} else {
			tool.logAndPrintProgress();
			logAndPrint("SUCCESS" + (tool.restoreErrorCount != 0 ? " with " + tool.restoreErrorCount + " file errors"
					: ""));
		}
	}

	/**
	 * Does not return, so main never goes on to build the tool after help or a missing option.
	 */
	private static void printUsageAndExit(Options options, int exitCode) {
		new HelpFormatter().printHelp("java " + ArchiveDumpTool.class.getName(), options);
		System.exit(exitCode);
	}

}
