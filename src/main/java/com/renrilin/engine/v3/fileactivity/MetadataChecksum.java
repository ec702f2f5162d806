/*
 * Builds and keeps the byte form of a file's metadata so that two reads can be compared byte for
 * byte. The constructor takes the bytes from an earlier read. Each call to updateAndGetSourceBytes
 * reads the file's attributes again, writes them in a fixed order and replaces the kept bytes with
 * the result.
 */
package com.renrilin.engine.v3.fileactivity;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * The bytes a file's metadata checksum is taken over (its size, modification time and, where the system has them,
 * owner, group and permissions), kept from the last look at the file so a change of metadata alone can be seen.
 */
public class MetadataChecksum {

	/**
	 * Holds the constructor's bytes until the first update, then the most recent read.
	 */
	private ByteString sourceBytes;

	public MetadataChecksum(ByteString sourceBytes) {
		this.sourceBytes = sourceBytes;
	}


	/** Reads the file's metadata again and keeps it; returns it. */
	public ByteString updateAndGetSourceBytes(File file) throws IOException {
		// NOFOLLOW_LINKS reads a symbolic link's own attributes, not those of the file it points
		// to.
		BasicFileAttributes basic = Files.readAttributes(file.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The order is fixed: 8 bytes of size, then 8 bytes of modification time in milliseconds,
		// then three modified-UTF strings, each with a 2-byte length prefix. With no POSIX data,
		// the result is exactly 16 bytes.
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeLong(basic.size());
			out.writeLong(basic.lastModifiedTime().toMillis());
			// An IOException from this read still propagates. Only an unsupported view is skipped,
			// which leaves just the size and time.
			try {
				PosixFileAttributes posix = Files.readAttributes(file.toPath(), PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
				out.writeUTF(posix.owner().getName());
				out.writeUTF(posix.group().getName());
				out.writeUTF(PosixFilePermissions.toString(posix.permissions()));
			} catch (UnsupportedOperationException e) {
				// no POSIX metadata on this system
			}
		}
		// This runs after the try-with-resources has closed and flushed the stream, so the array
		// holds every field written.
		sourceBytes = ByteString.copyFrom(bytes.toByteArray());
		return sourceBytes;
	}
}
