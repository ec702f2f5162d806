/*
 * Reading builds a new MacMetadataV4 from lstat, the NIO creation time, the FinderInfo extended
 * attribute and ACLUtil. Writing first converts any older Mac record through
 * MacMetadataConversionUtility, then applies owner, mode, Finder info, creation date and ACL in
 * that order. isExcludedForBackup asks MacOfflineFileUtility about the file's absolute path. All
 * helpers come in through the constructor.
 */
package com.renrilin.os.mac.metadata;

import com.renrilin.jna.DarwinPlatform;
import com.renrilin.jna.mac.MacMetadataLibraryLoader;
import com.renrilin.jna.types.Stat;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.mac.acl.ACLUtil;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.AMetadataHandler;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.posix.PosixFileCommands;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

/**
 * The metadata of files on macOS (MacMetadataV4): owner, group, mode, Finder information, creation and attribute
 * change dates, extended ACL; older versions are brought to the current one before they are applied. Offline
 * (dataless) files are not backed up: reading one would download it. Off macOS it reads no metadata.
 */
public class MacMetadataHandler extends AMetadataHandler {

	private static final Logger log = LoggerFactory.getLogger(MacMetadataHandler.class);

	private static final String FINDER_INFO = "com.apple.FinderInfo";

	private final DarwinPlatform platform;
	private final ACLUtil aclUtil;
	private final MacMetadataConversionUtility conversionUtility;
	private final MacMetadataLibraryLoader libraryLoader;
	private final MacOfflineFileUtility offlineFileUtility;

	public MacMetadataHandler(DarwinPlatform platform, ACLUtil aclUtil, MacMetadataConversionUtility conversionUtility,
			MacMetadataLibraryLoader libraryLoader, MacOfflineFileUtility offlineFileUtility) {
		this.platform = platform;
		this.aclUtil = aclUtil;
		this.conversionUtility = conversionUtility;
		this.libraryLoader = libraryLoader;
		this.offlineFileUtility = offlineFileUtility;
	}

	@Override
	public AMetadata getMetadata(File file) throws Exception {
		// No platform, or an unloaded library, returns null, as does a failed lstat, so callers
		// get no metadata rather than part of it.
		if (platform == null || !libraryLoader.isLoaded()) {
			return null;
		}
		String path = file.getAbsolutePath();
		Stat stat = platform.lstat(path);
		if (stat == null) {
			return null;
		}
		MacMetadataV4 meta = new MacMetadataV4();
		meta.setUid(stat.getUid());
		meta.setGid(stat.getGid());
		meta.setMode(stat.getMode());
		// The attribute modification date comes from the inode change time (ctime). The creation
		// time is read without following links, so a link reports its own. An I/O failure there
		// propagates out of getMetadata.
		meta.setAttributeModificationDate(stat.getCtime().getTime());
		meta.setCreationDate(Files.readAttributes(file.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS)
				.creationTime().toMillis());
		meta.setFinderInfo(platform.getxattr(path, FINDER_INFO));
		meta.setAcl(aclUtil.getAcl(path));
		return meta;
	}

	@Override
	public void applyMetadata(MetadataItem item) throws Exception {
		File file = item.getOutputFile();
		MacMetadataV4 meta = conversionUtility.toCurrent(item.getMetadata());
		// Metadata that is not from a Mac converts to null and is skipped, leaving the item
		// unapplied.
		if (meta == null || platform == null) {
			log.trace("Unsupported metadata type for file={}, metadata={}", file, item.getMetadata());
			return;
		}
		// The item is marked applied before any change is made, so it stays marked even when a
		// later step throws. Steps already done before a failure are not undone.
		item.setApplied(true);
		String path = file.getAbsolutePath();
		// lchown changes the link itself when the output is a link.
		PosixFileCommands.lchown(file, meta.getUid(), meta.getGid());
		// file type 4 (a link) gets no chmod
		if (item.getFileType() != 4) {
			PosixFileCommands.chmod(file, meta.getMode());
		}
		if (meta.getFinderInfo() != null) {
			platform.setxattr(path, FINDER_INFO, meta.getFinderInfo());
		}
		// Only a positive date is written, so an unset or zero date leaves the file's creation
		// time as it is.
		if (meta.getCreationDate() > 0) {
			Files.setAttribute(file.toPath(), "basic:creationTime", FileTime.fromMillis(meta.getCreationDate()),
					LinkOption.NOFOLLOW_LINKS);
		}
		if (meta.getAcl() != null) {
			aclUtil.setAcl(path, meta.getAcl());
		}
	}

	@Override
	public boolean isExcludedForBackup(FileStat fileStat) {
		File file = fileStat.getFile();
		// A stat without a file is never excluded.
		return file != null && offlineFileUtility.isOfflineFile(file.getAbsolutePath());
	}
}
