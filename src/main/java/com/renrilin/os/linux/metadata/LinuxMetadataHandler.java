package com.renrilin.os.linux.metadata;

import com.renrilin.jna.LinuxPlatform;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.jna.types.Stat;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.AMetadataHandler;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.os.posix.PosixProcessCommands;

import java.io.File;

public class LinuxMetadataHandler extends AMetadataHandler {
	private static final Logger log = LoggerFactory.getLogger(LinuxMetadataHandler.class);
	private final LinuxPlatform linuxPlatform = PlatformFactory.getLinuxPlatform();
	/**
	 * Gets the metadata of the given file.
	 * 
	 * @param file
	 *            The file from which to get the metadata
	 */
	@Override
	public AMetadata getMetadata(File file) throws Exception {
		LinuxMetadataV2 meta = new LinuxMetadataV2();
		Stat stat = null;
		if (linuxPlatform != null) {
			// lstat reads a symbolic link itself rather than its target, so the link's own owner
			// and mode are recorded.
			stat = linuxPlatform.lstat(file.getAbsolutePath());
		}
		// Returns null rather than empty metadata when no Linux platform is available or lstat
		// gives no result.
		if (stat == null) {
			return null;
		}
		meta.setCTime(stat.getCtime().getTime());
		meta.setUid(stat.getUid());
		meta.setGid(stat.getGid());
		meta.setMode(stat.getMode());
		return meta;
	}

	/**
	 * Applies the item's metadata to its output file.
	 * 
	 * @param item
	 *            The item holding the metadata and the file to which to apply it
	 */
	@Override
	public void applyMetadata(final MetadataItem item) throws Exception {
		File file = item.getOutputFile();
		AMetadata md = item.getMetadata();
		if (md instanceof LinuxMetadataV1) {
			item.setApplied(true);
			LinuxMetadataV1 linuxMD = (LinuxMetadataV1)md;
			PosixFileCommands.lchown(file, linuxMD.getUid(), linuxMD.getGid());
			// file type 4 gets no chmod
			if (item.getFileType() != 4) {
				if ( !item.isDeferred() ) {
					// For a non-root process, a mode without user write permission is held back.
					// The item is marked deferred and not applied, and the method returns before
					// chmod. On the next call, the deferred flag is cleared, lchown runs again and
					// the mode is applied.
					if ( !PosixFileCommands.isUserWritable(linuxMD.getMode()) && PosixProcessCommands.getuid() > 0 ) {
						item.setApplied(false);
						item.setDeferred(true);
						return;
					}
				} else {
					item.setDeferred(false);
				}
				PosixFileCommands.chmod(file, linuxMD.getMode());
			}
		} else {
			log.trace("Unsupported metadata type for file=" + file + ", metadata=" + md);
		}
	}

}
