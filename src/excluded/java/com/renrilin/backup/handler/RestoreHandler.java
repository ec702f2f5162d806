package com.renrilin.backup.handler;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.handler.restoretool.RestoreToolException;
import com.renrilin.backup.handler.rule.IBackupRule;
import com.renrilin.backup.handler.strategy.RestoreStrategy;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.restore.ExistingFilesRestoreStrategy;
import com.renrilin.backup.restore.LegacyRestorableBlock;
import com.renrilin.backup.restore.RestorableBlock;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.AgentFileUtilityService;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathV3;
import com.renrilin.logging.IntervalLogger;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.metadata.ResourceForkFile;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.IMetadataServices;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.win.WindowsPathCapabilities;
import com.renrilin.os.win.io.NamedStreamFile;
import com.renrilin.transport.FileType;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;

public class RestoreHandler {

	private static final Logger log = LoggerFactory.getLogger(RestoreHandler.class);

	/**
	 * Hyphens stand in for colons in the time part, because colons are not allowed in Windows file
	 * names.
	 */
	private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH-mm-ss";
	private static final long PROGRESS_COUNT = 1 * 1000 * 1000;

	private static final String DEST = "RESTORE_DEST:: ";

	// The denied-park message is throttled per restore (keyed by restore id) to one line per interval,
	// so many files parked in one restore don't flood the log.
	private static final long DENIED_PARK_LOG_INTERVAL_MILLIS = 30000L;
	private static final IntervalLogger<Long> deniedParkLog =
		new IntervalLogger<Long>(log, DENIED_PARK_LOG_INTERVAL_MILLIS);

	private final IMetadataServices metadataServices;

	private final AgentRestoreEnv restoreEnv;
	private final SecureFileVersion secureFileVersion;

	private BlockRestoreChecksumTool<MD5Value> blockRestoreChecksumTool;

	private RestoreBlockChecksumHandler blockChecksumHandler;

	private RestoreStrategy<MD5Value> restoreStrategy;
	
	// the destination this restore was planned to write to. Unlike restoreStrategy (which is nulled when a
	// failed attempt is discarded), this is carried through a denied-park fallback so
	// getOriginalRestoreFileName() can still name the file on later failures.
	private String plannedRestoreOutputPath;

	private boolean redirectedDestination;
	private boolean parkedDestination;
	private boolean renamedFile;
	private boolean pathWasSanitizedOrFlattened;

	private boolean parkedRoot;
	private boolean deniedParked;

	private MetadataItem metadata;

	private FileVersion fileVersion;

	private final Stopwatch stopwatch = new Stopwatch();

	private int numBlocksToRestore;

	private int numBlocksRestored;
	private long bytesRestored;
	private long progressCount;

	/**
	 * Null until the file completes, is skipped or fails. While it is null, blocks are still
	 * accepted.
	 */
	private RestoreResult restoreResult;

	private boolean closed = false;

	private BlockRestoreChecksumTool<MD5Value> blockRestoreChecksumToolForTesting;

	protected static AgentFileUtilityService fileUtilityService = new AgentFileUtilityService();

	/**
	 * A restore handler is created on the client to restore one file at a time.
	 */
	public RestoreHandler(IMetadataServices metadataServices, AgentRestoreEnv restoreEnv,
			SecureFileVersion secureFileVersion) {

		this.metadataServices = Objects.requireNonNull(metadataServices);

		this.restoreEnv = Objects.requireNonNull(restoreEnv);
		this.secureFileVersion = Objects.requireNonNull(secureFileVersion);
	}

	/**
	 * Set external BlockRestoreChecksumTool for test
	 * 
	 * @param blockRestoreChecksumTool the tool to use instead of the default one
	 */
	public void setBlockRestoreChecksumToolForTesting(BlockRestoreChecksumTool<MD5Value> blockRestoreChecksumTool) {

		this.blockRestoreChecksumToolForTesting = blockRestoreChecksumTool;
	}

	/**
	 * Allow unit testing
	 * 
	 */
	BlockRestoreChecksumTool<MD5Value> initBlockRestoreChecksumTool(String id) {
		// A tool injected for testing replaces the factory-built one for every file this handler
		// restores.
		if (blockRestoreChecksumToolForTesting != null) {
			return blockRestoreChecksumToolForTesting;
		}
		return ClientRestoreToolFactory.createLegacyRestoreTool(id, restoreEnv.getBlockRestoreTool(),
				restoreEnv.getRestoreJob().getBackupCiphers(), restoreEnv.getBackupEntity().getBackupId());
	}

	public SecureFileVersion getSecureFileVersion() {
		return secureFileVersion;
	}

	/**
	 * Safe to call when no strategy was created; it only marks the handler closed.
	 */
	public void close() {
		if (restoreStrategy != null) {
			restoreStrategy.closeAndDeleteTempFile();
		}
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}

	public FileVersion getFileVersion() {
		return fileVersion;
	}

	public MetadataItem getMetadata() {
		return metadata;
	}


	/**
	 * Initialize the restore file by determining the output file and initializing the restore strategy
	 * @throws RestoreToolException 
	 * 
	 */
	public void initRestoreFile(FileVersion fileVersion, int numBlocksToRestore, RestoreMetadata restoreMetadata, IBackupRule rule)
			throws IOException, RestoreToolException {
		this.fileVersion = fileVersion;
		this.numBlocksToRestore = numBlocksToRestore;

		BackupConfig config = restoreEnv.getBackupEntity().getBackupManager().getConfig();
		boolean checksumRestoreBlocks = config.checksumIncomingRestoreData.getValue();
		// validate backup and source checksums only when configured
		this.blockChecksumHandler = new RestoreBlockChecksumHandler(checksumRestoreBlocks, checksumRestoreBlocks);

		String id = restoreEnv.getBackupEntity().getIdPair() + ": fileId=" + secureFileVersion.getFileId();
		this.blockRestoreChecksumTool = initBlockRestoreChecksumTool(id);

		RestoreJob restoreJob = restoreEnv.getRestoreJob();

		// Translate the recorded source path into a destination for this client OS before any file is
		// created.
		RestoreLocationTranslator.TranslationResult translationResult =
			restoreEnv.getRestoreLocationTranslator().translate(buildRestoreTranslationContext(fileVersion.getBackupFile().getSourcePath()));
		// The result is set with no strategy created. finishRestore returns early on this result.
		if (translationResult.getSkipOsMetadata()) {
			setRestoreResult(new RestoreResult(RestoreResult.ResultCode.SKIPPING_UNSUPPORTED_FILE, fileVersion.getBackupFile().getSourcePath()));
			return;
		}

		String restorePath = restoreJob.getRestorePath();
		String outputPath;
		if (restorePath == null) {
			outputPath = translationResult.getPath();
			// Only the last path segment is compared, so a move into another directory without a
			// name change is not a rename.
			renamedFile = !lastSegment(outputPath).equals(lastSegment(fileVersion.getBackupFile().getSourcePath()));
			pathWasSanitizedOrFlattened = translationResult.getSanitizedOrFlattened();
		} else {
			// Restoring into a selected directory: sanitize and flatten the relative path so it fits the
			// destination, keeping the destination root.
			String sourcePath = fileVersion.getBackupFile().getSourcePath();
			String relativePath = getRelativePath(fileVersion);
			Os destOs = SystemProperties.getOs();
			// crossFormat: the recorded path's style (Windows or not) differs from the destination OS's
			boolean isCrossFormat = CrossOsPathMapper.isWindowsFormat(sourcePath) != (destOs == Os.Windows);
			String safeRelativePath = restoreEnv.getRestoreLocationTranslator().sanitizeAndFlattenForTargetDir(
				relativePath, restorePath, destOs, WindowsPathCapabilities.getEffectiveMaxPathLength(), isCrossFormat);
			// The relative path is joined to the selected directory with "/", whatever the OS.
			outputPath = restorePath + "/" + safeRelativePath;
			renamedFile = !lastSegment(safeRelativePath).equals(lastSegment(relativePath));
			// Any change made to fit the destination marks the path, which switches existing-file
			// handling from the skip strategy to disambiguation.
			pathWasSanitizedOrFlattened = !safeRelativePath.equals(relativePath);
			if (log.isTraceEnabled()) {
				log.trace("restoreOutputPath:: outputPath={}, restorePath={}, relativePath={}", outputPath, restorePath, safeRelativePath);
			}
		}

		String translatedPath = outputPath;
		try {
			createRestoreDestination(fileVersion, translatedPath, restorePath, translationResult.getKind(), rule, restoreJob);
		} catch (IOException e) {
			// The translated destination could not be created. Fall back to parking at the alternate
			// location when the mapping allows it; an explicit restore path has no fallback.
			if (restorePath != null || !translationResult.getKind().getParkFallbackEligible()) {
				throw e;
			}
			// Once the alternate location proved unwritable on a prior file, every parkable file would
			// fail the same way, so fail fast instead of retrying per file.
			if (!restoreEnv.isAlternateLocationUsable()) {
				throw e;
			}
			String sourcePath = fileVersion.getBackupFile().getSourcePath();
			// Captured before the park attempt, because that attempt overwrites
			// plannedRestoreOutputPath with the parked path.
			String deniedPlannedPath = plannedRestoreOutputPath;
			// Discards the failed in-place strategy and its temp file before parking, so the
			// parked attempt does not inherit flags or a half-open strategy.
			resetDestinationAttemptState();
			String parkAttemptPath = null;
			try {
				RestoreLocationTranslator.TranslationResult parked = restoreEnv.getRestoreLocationTranslator().parkFallback(buildRestoreTranslationContext(sourcePath));
				parkAttemptPath = parked.getPath();
				deniedParkLog.warn(restoreJob.getRestoreId(),
					DEST + "in-place destination denied; parking instead (throttled; one line per interval): source={}, denied={}, parked={}, cause={}",
					sourcePath, deniedPlannedPath, parked.getPath(), e.getMessage());
				createRestoreDestination(fileVersion, parked.getPath(), restorePath, parked.getKind(), rule, restoreJob);
				renamedFile = !lastSegment(parked.getPath()).equals(lastSegment(sourcePath));
				// Set only after the parked attempt. While that attempt runs, the flag is still
				// false from the reset, so an existing file at the park path goes through the
				// existing-files strategy instead of disambiguation.
				pathWasSanitizedOrFlattened = parked.getSanitizedOrFlattened();
			} catch (Exception retryFailure) {
				// Throwable.addSuppressed rejects the throwable itself, so the original cause is
				// attached only when the retry failed with a different exception.
				if (retryFailure != e) {
					retryFailure.addSuppressed(e);
				}
				// The warning is logged only when markAlternateLocationUnusable() returns true.
				// After that call, later parkable files rethrow at the usability check above
				// instead of retrying.
				if (restoreEnv.markAlternateLocationUnusable()) {
					log.warn(DEST + "alternate location is not writable (alternateLocation={}, attempted={}); disabling the park fallback"
							+ " for this restore -- files whose destination is denied will now fail instead of parking. cause={}",
						restoreEnv.getRestoreLocationSettings().getAlternateLocation(), parkAttemptPath, retryFailure.getMessage());
				}
				resetDestinationAttemptState();
				// Puts back the denied in-place path so getOriginalRestoreFileName() reports the
				// file the user asked for, not the park path that also failed.
				plannedRestoreOutputPath = deniedPlannedPath;
				throw retryFailure;
			}
		}

		// The strategy is null when the translation skipped the file or an existing file was
		// skipped. setRestoreMetadata dereferences the strategy, so it must not run then.
		if (restoreStrategy != null) {
			// Prepare the metadata item that is applied when the restore finishes
			setRestoreMetadata(restoreMetadata);
		}

	}

	/**
	 * Discards the strategy and the per-attempt flags of a failed destination attempt so a retry starts
	 * clean. The strategy is closed and its temp file deleted. {@code plannedRestoreOutputPath} is left
	 * untouched.
	 */
	private void resetDestinationAttemptState() {
		if (restoreStrategy != null) {
			restoreStrategy.closeAndDeleteTempFile();
			restoreStrategy = null;
		}
		redirectedDestination = false;
		parkedDestination = false;
		parkedRoot = false;
		deniedParked = false;
		pathWasSanitizedOrFlattened = false;
		renamedFile = false;
	}

	/**
	 * Resolves the restore strategy for one destination attempt (in-place or parked). Sets the
	 * per-attempt destination-kind flags; restore metadata is applied separately via setRestoreMetadata.
	 * Throws on a creation denial so the caller can fail over to the parked fallback.
	 */
	private void createRestoreDestination(FileVersion fileVersion, String translatedPath, String restorePath,
			CrossOsPathMapper.MappingKind mappingKind, IBackupRule rule, RestoreJob restoreJob)
			throws IOException, RestoreToolException {

		String outputPath = translatedPath;

		// For an all-versions restore, each file version gets its timestamp in its name.
		if (restoreJob.isAllVersions() && fileVersion.isFile()) {
			outputPath = injectTimestamp(fileUtilityService.newFile(outputPath), secureFileVersion.getTimestamp());
		}
		// Remembered so a later failure can name the file regardless of how the attempt unwinds.
		plannedRestoreOutputPath = outputPath;

		File outputFile = getRestoreOutputFile(fileVersion, outputPath);
		if (outputFile == null) {
			throw new IOException("Null outputFile for fileVersion=" + fileVersion + " outputPath=" + outputPath);
		}

		// A redirect is any translated destination other than the recorded source path.
		String sourcePath = fileVersion.getBackupFile().getSourcePath();
		// Compares the translated path, not the timestamped outputPath, so an all-versions name
		// change alone does not count as a redirect.
		redirectedDestination = (restorePath == null) && !translatedPath.equals(sourcePath);
		// The mapping sends the file to the alternate location.
		parkedDestination = (restorePath == null) && mappingKind.getRedirectsToAlternate();
		// A whole-drive or rootless subject landing at the bare alternate root.
		parkedRoot = (restorePath == null) && (mappingKind == CrossOsPathMapper.MappingKind.ROOT_PARKED) &&
			CrossOsPathMapper.toRootRelative(sourcePath).isEmpty();
		// Parked because the original destination was denied.
		deniedParked = mappingKind == CrossOsPathMapper.MappingKind.DENIED_PARKED;
		if (redirectedDestination) {
			// INFO, not WARN: redirects are routine, not anomalous.
			log.info(DEST + "redirected: source={}, destination={}, kind={}, parkedRoot={}, alternateLocation={}",
				sourcePath, outputFile.getAbsolutePath(), mappingKind, parkedRoot, restoreEnv.getRestoreLocationSettings().getAlternateLocation());
		}

		// A sanitized or flattened path may collide with a different existing file; disambiguate the
		// destination instead of overwriting or skipping it.
		if (outputFile.exists()) {
			if (pathWasSanitizedOrFlattened) {
				File disambiguated = disambiguateCollidingDestination(outputFile);
				log.warn(DEST + "translated destination collided with an existing file; disambiguating: "
					+ "source={}, collidedWith={}, resolvedTo={}", sourcePath, outputFile.getAbsolutePath(), disambiguated.getAbsolutePath());
				outputFile = disambiguated;
			} else {
				ExistingFilesRestoreStrategy skipStrategy = restoreJob.getExistingFilesRestoreStrategy();
				boolean skip = false;
				long existingLastMod = outputFile.lastModified();
				long sourceLastMod = fileVersion.getVersion().getSourceLastModified();
				// Any other strategy value leaves skip false, so the existing file is overwritten.
				if (skipStrategy == ExistingFilesRestoreStrategy.SKIP_ALL) {
					skip = true;
				} else if (skipStrategy == ExistingFilesRestoreStrategy.SKIP_IF_NEWER) {
					// Ties skip too: an existing file with the same modification time as the
					// backed-up version is left alone.
					if (existingLastMod >= sourceLastMod) {
						skip = true;
					}
				} else if (skipStrategy == ExistingFilesRestoreStrategy.SKIP_IF_OLDER) {
					// As with SKIP_IF_NEWER, equal modification times count as a skip.
					if (existingLastMod <= sourceLastMod) {
						skip = true;
					}
				}
				if (skip) {
					setRestoreResult(new RestoreResult(RestoreResult.ResultCode.SKIPPED_EXISTING_FILE, outputFile.getAbsolutePath()));
					// Returns with no strategy created. The result is already set, so
					// restoreBackupData and finishRestore both stop early for this file.
					return;
				}
			}
		}

		restoreStrategy = rule.getRestoreStrategy(null, blockRestoreChecksumTool,
				FileType.fromByte(fileVersion.getBackupFile().getFileType()), fileVersion.getVersion().getSourceLength(),
				fileVersion.getVersion().getSourceChecksum(), outputFile, restoreEnv.getRestoreJob(),
				restoreEnv.getRestoreFileUtilityService());
		// The strategy is initialized before the directory or empty special file is created at its
		// output file.
		restoreStrategy.init();

		if (fileVersion.isDirectory()) {
			restoreEnv.getRestoreFileUtilityService().mkDir(outputFile);
		} else if (fileVersion.isSpecialFile()) {
			log.debug("Restoring special file types is no longer supported, creating an empty file for fileVersion={}",
					fileVersion);
			restoreEnv.getRestoreFileUtilityService().createRestoreFile(outputFile);
		}

	}

	/**
	 * Appends a hash of the path to a destination that collides with an existing file, so the restore
	 * proceeds without overwriting it. If that name also exists, a numeric suffix is appended until a
	 * free name is found (up to a limit).
	 */
	private File disambiguateCollidingDestination(File outputFile) {
		String path = outputFile.getAbsolutePath();
		// Takes whichever separator appears last, so both '/' and the platform separator are
		// handled. The result is -1 when neither is present.
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar));
		int dot = path.lastIndexOf('.');
		// The dot must come after the last separator to count as an extension. "/a.b/c" gets no
		// extension. "/x/.rc" gets base "/x/" and ext ".rc", giving "/x/-<hash>.rc".
		boolean hasExtension = dot > slash;
		String base = hasExtension ? path.substring(0, dot) : path;
		String ext = hasExtension ? path.substring(dot) : "";
		String hash = RestoreLocationTranslatorImpl.hash4(path);
		// Example: "/d/report.txt" first tries "/d/report-<hash>.txt", then
		// "/d/report-<hash>-2.txt", "-3", and so on.
		File candidate = fileUtilityService.newFile(base + "-" + hash + ext);
		int n = 2;
		// Numbered suffixes run from 2 through 999. The last candidate is returned whether or not
		// it exists.
		while (candidate.exists() && n < 1000) {
			candidate = fileUtilityService.newFile(base + "-" + hash + "-" + n + ext);
			n++;
		}
		return candidate;
	}

	/**
	 * Builds the translator context from the restore's location settings. The destination user's home
	 * defaults to this JVM's user home when the settings carry none.
	 */
	private RestoreTranslationContext buildRestoreTranslationContext(String sourcePath) {
		RestoreLocationSettings settings = restoreEnv.getRestoreLocationSettings();
		String destHome = settings.getDestUserHome();
		if (!LangUtils.hasValue(destHome)) {
			destHome = SystemProperties.getUserHome();
		}
		return new RestoreTranslationContext(sourcePath,
			SystemProperties.getOs(),
			settings.getSourceUserHome(),
			destHome,
			settings.getAlternateLocation(),
			WindowsPathCapabilities.getEffectiveMaxPathLength(),
			restoreEnv::isExistingDestinationDir,
			fileUtilityService::isMounted,
			settings.getOsMetadataFilterEnabled());
	}

	/**
	 * Computes the restore-relative path for a file version. The path of a file is composed of two parts: 1) path of
	 * the folder that was selected before the backup/restore, 2) relative path within that folder. This method will
	 * return the relative path so both restore into a folder & simple file restores get reproduced.
	 * <p>
	 * If the source path does not match any top level restore path, this will return just the file name.
	 */
	String getRelativePath(FileVersion fileVersion) {
		RestoreJob job = restoreEnv.getRestoreJob();

		boolean duplicates = job.hasDuplicateTopLevelPaths();
		if ((duplicates) || (job.isRestoreFullPath())) {
			// if duplicates, then we are going to return the full backup source path string
			// if full restore path, we return the full backup source path string too, since that is the full path
			String relativeRestorePath = fileUtilityService.nonAbsolute(fileVersion.getBackupFile().getSourcePath());
			if (log.isTraceEnabled()) {
				log.trace("restoreOutputPath:: duplicates={}, restoreFullPath={}, sourcePath={}, relativeRestorePath={}",
						duplicates, job.isRestoreFullPath(), fileVersion.getBackupFile().getSourcePath(),
						relativeRestorePath);
			}
			return relativeRestorePath;
		} else {
			// normal restores
			Collection<Path> paths = job.getAllTopLevelPaths();
			for (Path otherPath : paths) {
				// when we hit this folder, stop :)
				Path thisPath = new PathV3(fileVersion.getPath());
				// if otherPath doesn't contain thisPath, then the file must be restoring to the backup root
				if (otherPath.equals(thisPath)) {
					break;
				} else if (otherPath.contains(thisPath)) {
					// need to strip the otherPath from the sourcePath & possibly rename it
					String otherComparePath = otherPath.getComparePath();
					String otherName = getRelativeRestoreName(otherPath.getName()) + (otherPath.isDirectory() ? "/" : "");
					// prefix '(?i)' for a case-insensitive match to capture the file path in case of case mismatches
					String caseInsensitivePrefix = thisPath.isCaseSensitive() ? "" : "(?i)";
					// The \Q...\E quoting makes regex characters in the compare path match
					// literally. Only the first match is replaced with the top-level name.
					String result = fileVersion.getBackupFile().getSourcePath().replaceFirst(
							caseInsensitivePrefix + quote(otherComparePath), Matcher.quoteReplacement(escape(otherName)));
					if (log.isTraceEnabled()) {
						log.trace("restoreOutputPath:: result={}, sourcePath={}, otherComparePath={}, otherName={}",
								result, fileVersion.getBackupFile().getSourcePath(), otherComparePath, otherName);
					}
					return result;
				}
			}
			// default just return the file name
			String relativeRestorePath = getRelativeRestoreName(fileVersion.getPath().getName());
			if (log.isTraceEnabled()) {
				log.trace("restoreOutputPath:: relativeRestorePath={}, pathName={}", relativeRestorePath,
						fileVersion.getPath().getName());
			}
			return relativeRestorePath;
		}
	}

	private static String quote(String str) {
		return "\\Q" + str + "\\E";
	}

	private static String escape(String str) {
		return str.replace("\\", "\\\\");
	}

	private static String getRelativeRestoreName(String name) {
		// if we are restoring a root we make it un-absolute for rename
		return (fileUtilityService.isWindowsRoot(name)) ? fileUtilityService.nonAbsolute(name) : name;
	}

	/**
	 * @return the outputFile
	 */
	public File getRestoreOutputFile() {
		return (restoreStrategy != null) ? restoreStrategy.getOutputFile() : null;
	}

	/**
	 * The file name of the file we are restoring.
	 * 
	 * - If the restoreStrategy is initialized, the strategy's original file path.
	 * 
	 * - Otherwise the planned destination path, if one was resolved.
	 * 
	 * - Otherwise the backed-up source path, if a file version is set.
	 * 
	 */
	public String getOriginalRestoreFileName() {
		// See RestoreStrategy.getOriginalFilePath() for details.
		if (restoreStrategy != null) {
			return restoreStrategy.getOriginalFilePath();
		}
		// The strategy is gone (a failed attempt discarded it), but the planned destination was kept.
		if (plannedRestoreOutputPath != null) {
			return plannedRestoreOutputPath;
		}
		return (fileVersion != null) ? fileVersion.getBackupFile().getSourcePath() : null;
	}

	public File getTempFile() {
		return (restoreStrategy != null) ? restoreStrategy.getTmpFile() : null;
	}

	/**
	 * Whether the translated destination differs from the recorded source path (only without an explicit
	 * restore path).
	 */
	public boolean isRedirectedDestination() {
		return redirectedDestination;
	}

	/**
	 * Whether the destination mapping sent the file to the alternate location (only without an explicit
	 * restore path).
	 */
	public boolean isParkedDestination() {
		return parkedDestination;
	}

	/**
	 * Whether the restored file's name differs from the source file's name.
	 */
	public boolean isRenamedFile() {
		return renamedFile;
	}

	/** The last segment of a path, ignoring a single trailing slash (a root or directory leaf). */
	private static String lastSegment(String path) {
		// Only '/' separates segments. Examples: "/a/b/" gives "b", "a" gives "a", and "/" gives
		// "" because a single slash is not trimmed.
		String trimmed = (path.length() > 1 && path.endsWith("/")) ? path.substring(0, path.length() - 1) : path;
		int idx = trimmed.lastIndexOf('/');
		return idx >= 0 ? trimmed.substring(idx + 1) : trimmed;
	}

	/**
	 * Whether a whole-drive or rootless subject was parked at the bare alternate root
	 * ({@code ROOT_PARKED}).
	 */
	boolean isParkedRoot() {
		return parkedRoot;
	}

	public void finishRestore() {

		// A skipped result can leave restoreStrategy null, so these cases return before the
		// strategy is touched.
		if (restoreResult != null
				&& (restoreResult.isSkippedExistingFile() || restoreResult.isSkippingUnsupportedFile())) {
			return;
		}

		// Must run before finishRestore. A resource takes the last-modified time of the file it
		// belongs to, not the backed-up version's time.
		if (restoreStrategy.getOutputFile() instanceof ResourceFile) {
			// use the last-modified time of the actual file the resource belongs to
			updateLastModTimeToThatOfParent();
		}

		RestoreResult result = restoreStrategy.finishRestore();
		setRestoreResult(result);
		// Metadata is applied only after a successful data restore. A failed result is kept as is.
		if (!result.isOk()) {
			return;
		}

		// A redirected restore that reported success must actually be on disk.
		verifyRedirectedDestinationOnDisk();

		try {
			restoreEnv.getRestoreFileUtilityService().applyMetadata(restoreEnv.getRestoreJob(), metadataServices,
					metadata);
		} catch (IOException ioe) {
			// A metadata failure replaces the OK result, so the file is reported failed even
			// though its data was written.
			setRestoreResult(new RestoreResult(RestoreResult.ResultCode.RESTORE_FAILED, getOriginalRestoreFileName(),
					ioe.getMessage()));
		} catch (RestoreToolException rte) {
			//Restore tool problems are reported separately from other problems.
			//This means the file & data was restored but not the metadata
			log.info("Problem with restore tool detected while applying metadata to file {}: {}", getOriginalRestoreFileName(), rte.getMessage());
			setRestoreResult(new RestoreResult(RestoreResult.ResultCode.RESTORE_TOOL_FAILED, getOriginalRestoreFileName(), rte.getMessage()));
		}
	}

	/**
	 * Logs a warning when a redirected restore reported success but its destination is not on disk.
	 */
	private void verifyRedirectedDestinationOnDisk() {
		if (!redirectedDestination) {
			// in-place restore; the normal success/failure path already covers it
			return;
		}
		File outputFile = restoreStrategy.getOutputFile();
		// No warning when the strategy has no output file. Only a non-null file that is absent
		// from disk is reported.
		if (outputFile != null && !outputFile.exists()) {
			log.warn(DEST + "MISSING: redirected restore reported success but the destination is not on disk -- source={}, destination={}, fileType={}, tempFile={}, tempExists={}",
				fileVersion != null ? fileVersion.getBackupFile().getSourcePath() : null, outputFile.getAbsolutePath(), restoreStrategy.getFileType(), getTempFile(),
				getTempFile() != null && getTempFile().exists());
		}
	}

	/**
	 * Whether the file lands at its original location: the job restores to the original location and the
	 * file was neither root-parked ({@code parkedRoot}) nor denied-parked ({@code deniedParked}).
	 */
	private boolean isFileRestoredToOriginalLocation() {
		return restoreEnv.getRestoreJob().isOriginalLocation() && !parkedRoot && !deniedParked;
	}

	private void updateLastModTimeToThatOfParent() {
		File outputFile = restoreStrategy.getOutputFile();
		File actual = ((ResourceFile) outputFile).getActualFile();
		long lastMod = actual.lastModified();
		// Rebuilds the item prepared in initRestoreFile, so metadata must already be non-null
		// here. Only the last-modified time changes.
		metadata = new MetadataItem(metadata.getOutputFile(), metadata.getFileType(), lastMod, metadata.getMetadata(),
			isFileRestoredToOriginalLocation());
	}


	/**
	 * Restore any metadata due to this resource
	 */
	private void setRestoreMetadata(RestoreMetadata restoreMetadata) {

		// Initialize to null in case an exception occurs
		AMetadata aMetadata = null;
		RestoreJob restoreJob = restoreEnv.getRestoreJob();

		if (restoreMetadata != null) {
			try {

				long blockNumber = restoreMetadata.getBlockNumber();
				byte type = restoreMetadata.getBlockType();
				MD5Value sourceStrongChecksum = restoreMetadata.getSourceStrongChecksum();
				// This local ByteBuffer shadows the metadata field. The field is assigned only
				// after the try block.
				ByteBuffer metadata = ByteBuffer.wrap(restoreMetadata.getData());

				// Unfortunately we have to wrap this in backup data...
				BackupData bd = new BackupData(blockNumber, -1, -1, sourceStrongChecksum, (byte) -1, type, null,
						metadata);

				Stopwatch timer = new Stopwatch();
				metadata = blockRestoreChecksumTool.restoreBackupData(LegacyRestorableBlock.wrap(bd),
						new RestoreBlockChecksumHandler(false, true), false, restoreJob);
				restoreJob.getInstrumentationStats().incrementWriteMetaDataTime(timer.stop());

				// This returns an AMetadata implementation based on the current Os
				if (metadata != null) {
					aMetadata = metadataServices.buildMetadata(metadata);
				}

			} catch (Exception e) {
				log.warn(msg("Problem building restore metadata! " + e));
			}
		}

		metadata = new MetadataItem(restoreStrategy.getOutputFile(), FileType.toByte(restoreStrategy.getFileType()),
			secureFileVersion.getVersion().getSourceLastModified(), aMetadata, isFileRestoredToOriginalLocation());
	}


	/**
	 * Restore the backupData, writing the results to the output file.
	 * 
	 * @param backupData the block to restore, or null
	 */
	public void restoreBackupData(BackupData backupData) {
		// A set result is terminal: once a file completes, is skipped or fails, later blocks for
		// it are ignored.
		if (restoreResult != null) {
			return;
		}

		RestoreStrategy<?> strategy = restoreStrategy;

		Stopwatch totalTimer = new Stopwatch();
		RestoreJob restoreJob = restoreEnv.getRestoreJob();
		if (restoreJob == null) {
			log.warn("restoreBackupData restore job has been cleared");
			this.setRestoreResult(new RestoreResult(RestoreResult.ResultCode.UNKNOWN, strategy.getOutputFile().getAbsolutePath()));
			return;
		}

		try {
			// A null block skips the handle check and the write, but still evaluates completion.
			// With numBlocksToRestore of 0, one call with null finishes the file.
			if (backupData != null) {
				if (!strategy.haveFileHandle()) {
					setRestoreResult(new RestoreResult(RestoreResult.ResultCode.RESTORE_FAILED, "Missing file handle"));
					return;
				}
			}

			// if the channel got closed, we ignore any more writes
			if ((backupData != null) && (strategy.getFileChannel() != null)) {
				ByteBuffer restoredData = blockRestoreChecksumTool.restoreBackupData(
						LegacyRestorableBlock.wrap(backupData), blockChecksumHandler, true, restoreJob);

				// A single write may not write the whole buffer; keep writing while it makes progress
				FileChannel channel = strategy.getFileChannel();
				int len = 0;
				Stopwatch timer = new Stopwatch();
				int bytesWritten;
				// The loop stops when the buffer is drained or a write makes no progress. len
				// counts only bytes actually written; for example, writes of 40000 then 25536 give
				// len 65536.
				do {
					bytesWritten = channel.write(restoredData);
					len += bytesWritten;
				} while (restoredData.hasRemaining() && bytesWritten > 0);
				restoreJob.getInstrumentationStats().incrementWriteDataTime(timer.stop());

				numBlocksRestored++;
				bytesRestored += len;
				progressCount += len;
			}

			boolean done = (numBlocksToRestore == numBlocksRestored);
			if (done) {
				setRestoreResult(new RestoreResult(strategy.getOutputFile().getAbsolutePath()));
				log.debug(restoreEnv.getBackupEntity().getRemoteId() + ": Restored " + strategy.getOutputFile() + ", "
						+ bytesRestored + " bytes, time(ms)=" + stopwatch.stop());
				// all blocks are written, close the temp file
				File tempFile = restoreStrategy.getTmpFile();
				if (tempFile != null) {
					restoreStrategy.closeTempFile();
				}
			} else if (progressCount >= PROGRESS_COUNT) {
				log.debug(restoreEnv.getBackupEntity().getRemoteId() + " .." + bytesRestored + " bytes restored, "
						+ numBlocksRestored + "/" + numBlocksToRestore + " blocks, " + strategy.getOutputFile());
				progressCount = 0;
			}

		} catch (Exception e) {
			// if there is an error, the result is set and this handler is finished
			log.info(msg("Problem restoring! backupData=" + backupData + ", " + e), e);
			// Any failure while restoring a block becomes the terminal result for this file, which
			// ends the handler.
			setRestoreResult(new RestoreResult(e, strategy.getOutputFile().getAbsolutePath()));
		}

		restoreJob.getInstrumentationStats().incrementTotalProcessingTime(totalTimer.stop());
	}

	/**
	 * Resolves the file to restore to and ensures its restore path exists.
	 * 
	 * @throws RestoreToolException 
	 */
	private File getRestoreOutputFile(FileVersion fileVersion, String outputPath)
			throws RestoreToolException, IOException {
		// Build the resulting restore file path
		File file = fileVersion.getFile(outputPath);
		log.trace("Restoring fileVersion={} to outputPath={}, resulting file={}, restoreJob={}", fileVersion, outputPath,
				file, restoreEnv.getRestoreJob());
		if (file instanceof ResourceFile) {
			// NamedStreamFile is tested before ResourceForkFile. Each is remapped to its safe
			// output file only off its native OS: Windows for named streams, Macintosh for
			// resource forks.
			if (file instanceof NamedStreamFile) {
				if (!SystemProperties.isOs(Os.Windows)) {
					file = ((NamedStreamFile) file).getSafeOutputFile();
					log.debug("Changed path for Windows named stream - new path: " + file);
				}
			} else if (file instanceof ResourceForkFile) {
				if (!SystemProperties.isOs(Os.Macintosh)) {
					file = ((ResourceForkFile) file).getSafeOutputFile();
					log.debug("Changed path for Mac resource file to - new path: " + file);
				}
			}
		}

		log.trace("ensuring restore path={}", file);

		// Remember the resolved destination so a later failure can still name it.
		if (file != null) {
			plannedRestoreOutputPath = file.getAbsolutePath();
		}

		// A destination ROOT with no parent (e.g. "C:\" or "/") has nothing to create. Only taken when the
		// resolved file is absolute: a relative path with no parent is still ensured.
		if (file != null && file.isAbsolute() && file.getParentFile() == null) {
			log.trace("Restore output path {} is a destination root with no parent; nothing to ensure", file);
		} else {
			// the logic differs on Windows
			restoreEnv.getRestoreFileUtilityService().ensureRestorePath(file,
					!SystemProperties.getOs().equals(Os.Windows));
		}

		return file;
	}

	public RestoreStrategy<?> getRestoreStrategy() {
		return restoreStrategy;
	}

	/**
	 * @return the restoreResult
	 */
	public Optional<RestoreResult> getRestoreResult() {
		return Optional.ofNullable(restoreResult);
	}

	/**
	 * @param restoreResult
	 *            the restoreResult to set
	 */
	public void setRestoreResult(RestoreResult restoreResult) {
		this.restoreResult = restoreResult;
	}

	private String injectTimestamp(File path, long timestamp) {
		// The prefix is the formatted version time followed by ".".
		return restoreEnv.getRestoreFileUtilityService().prepend(path, Time.getTimeString(new Date(timestamp), TIME_FORMAT) + ".");
	}

	private String msg(String msg) {
		return msg + "; " + this;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "@" + hashCode() + "[ " + restoreEnv.getBackupEntity().getIdPair()
				+ ": fileId=" + secureFileVersion.getFileId() + ", numBlocksToRestore=" + numBlocksToRestore
				+ ", numBlocksTransferred=" + numBlocksRestored + ", bytesRestored=" + bytesRestored
				+ ", progressCount=" + progressCount + ", " + stopwatch + ", " + restoreEnv.getBackupEntity() + "]";
	}

	public static class BlockNotFoundException extends IOException {
		private static final long serialVersionUID = -2158910402584894975L;

		public BlockNotFoundException(String s) {
			super(s);
		}
	}

	// //////////////////////////////////////////////////////////
	// Restore stuff
	// //////////////////////////////////////////////////////////
	private final class RestoreBlockChecksumHandler extends RestoreBlockHandler {

		public RestoreBlockChecksumHandler(boolean validateBackupChecksum, boolean validateSourceChecksum) {
			super(validateBackupChecksum, validateSourceChecksum);
		}

		@Override
		public void backupBlockChecksumFailed(RestorableBlock backupData, MD5Value checksum) {
			log.warn(msg("Restore: Restore block failed backup MD5 checksum! backupData=" + backupData
					+ ", backupChecksum=" + checksum));
		}

		@Override
		public void sourceBlockChecksumFailed(RestorableBlock backupData, MD5Value checksum) {
			log.warn(msg("Restore: Restore block failed source MD5 checksum! backupData=" + backupData
					+ ", sourceChecksum=" + checksum));
		}

	}
}
