/*
 * On Linux only, checks that LinuxMetadataHandler reads a file's uid, gid, permission bits and
 * ctime into LinuxMetadataV2, that applying the metadata through a MetadataItem gives another file
 * the same permissions, and that a missing file yields null metadata.
 */
package com.renrilin.os.linux.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

public class LinuxMetadataHandlerTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void readsOwnerGroupAndModeAndAppliesThemToTheRestoredFile() throws Exception {
		// Skipped, not failed, on other systems.
		assumeTrue(SystemProperties.getOs() == Os.Linux);
		File source = temp.newFile("source");
		Files.setPosixFilePermissions(source.toPath(), PosixFilePermissions.fromString("rw-r-----"));
		LinuxMetadataHandler handler = new LinuxMetadataHandler();

		LinuxMetadataV2 metadata = (LinuxMetadataV2) handler.getMetadata(source);
		// Masking with 0777 keeps only the permission bits; rw-r----- is owner 6, group 4, other
		// 0, so 0640.
		assertEquals(0640, metadata.getMode() & 0777);
		// Expected owner and group come from the file system's unix attributes, read without
		// following links.
		assertEquals(Files.getAttribute(source.toPath(), "unix:uid", LinkOption.NOFOLLOW_LINKS), metadata.getUid());
		assertEquals(Files.getAttribute(source.toPath(), "unix:gid", LinkOption.NOFOLLOW_LINKS), metadata.getGid());
		assertTrue(metadata.getCTime() > 0);

		File restored = temp.newFile("restored");
		MetadataItem item = new MetadataItem(restored, (byte) 0, source.lastModified(), metadata, true);
		// The restored file starts with the temporary folder's default permissions, so the check
		// below passes only if apply set them.
		handler.applyMetadata(item);
		assertTrue(item.isApplied());
		assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(restored.toPath())));
		// A path that does not exist gives null rather than an exception.
		assertEquals(null, handler.getMetadata(new File(temp.getRoot(), "missing")));
	}
}
