/*
 * Builds 16-byte file ids by hashing path strings with MD5. A plan-scoped variant adds the plan
 * uid to the hash, so the same path in two plans gets different ids. The parent-id helpers hash
 * the parent path, and a path with no parent gets ROOT_ID. compareTo orders ids byte by byte,
 * giving them a stable sort order.
 */
package com.renrilin.io.path;

import com.renrilin.utils.ByteArray;

import com.renrilin.keys.PlanUid;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The id of a file in a backup archive: the 16-byte MD5 of its safe path (for example "/Users/joe/a.txt" or "C:/x").
 * SLASH_ID is the id of "/" and VOLUMES_ID the id of "/Volumes"; ROOT_ID is the parent of the top-level paths, so it
 * is no path's id; NULL_ID (all zero) stands for no file.
 */
public class FileId extends ByteArray implements Comparable<FileId> {

	private static final long serialVersionUID = -4310915302212339583L;

	public static final FileId NULL_ID = new FileId(new byte[16]);

	public static final FileId ROOT_ID = new FileId(new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 });

	/**
	 * Hashed from the plain path with no plan uid, so it matches getFileId("/") but not a
	 * plan-scoped id of "/".
	 */
	public static final FileId SLASH_ID = getFileId("/");

	public static final FileId VOLUMES_ID = getFileId("/Volumes");

	public FileId(byte[] id) {
		super(id);
	}

	/**
	 * The id of the given safe path.
	 */
	public static FileId getFileId(String safePath) {
		try {
			// A new digest is made on each call because MessageDigest instances are not safe to
			// share between threads.
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return new FileId(md5.digest(safePath.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to happen in practice.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The id of the given safe path within a backup plan's archive: the MD5 of the plan uid (8 bytes, big-endian)
	 * followed by the path, so the same path in two plans has two ids.
	 */
	public static FileId getFileId(PlanUid planUid, String safePath) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// ByteBuffer writes big-endian by default, so a uid of 1 adds seven zero bytes and
			// then a 1 before the path bytes.
			md5.update(ByteBuffer.allocate(Long.BYTES).putLong(planUid.asPrimitive()).array());
			return new FileId(md5.digest(safePath.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static FileId getFileId(File file) {
		// The absolute path is passed through Path.getSafePath before hashing, so ids of the same
		// file do not depend on how it was named.
		return getFileId(Path.getSafePath(file.getAbsolutePath()));
	}

	/**
	 * The id of the file's parent directory; ROOT_ID for a file system root, which has no parent.
	 */
	public static FileId getParentFileId(File file) {
		// getAbsoluteFile lets a relative name such as "a.txt" still get the current directory as
		// its parent.
		File parent = file.getAbsoluteFile().getParentFile();
		return parent != null ? getFileId(parent) : ROOT_ID;
	}

	/**
	 * The id of the path's parent directory within a backup plan's archive; ROOT_ID for a root, which has no parent.
	 */
	public static FileId getParentFileId(PlanUid planUid, String path) {
		File parent = new File(path).getParentFile();
		// The parent path is hashed as given, not made absolute or safe, so callers must pass
		// paths in the form used for their ids.
		return parent != null ? getFileId(planUid, parent.getPath()) : ROOT_ID;
	}

	/**
	 * The parent id of a backup plan's top-level paths (see getParentFileId(PlanUid, String)).
	 */
	public static FileId getFileIdRoot(PlanUid planUid) {
		// "/" has no parent in java.io.File, so this returns ROOT_ID.
		return getParentFileId(planUid, "/");
	}

	public boolean isArchiveRoot() {
		return equals(ROOT_ID);
	}

	public String asHex() {
		return ByteArray.asHex(array());
	}

	/**
	 * Byte by byte as signed values, so an id of all 0x80 bytes comes first.
	 */
	public int compareTo(FileId other) {
		byte[] a = array();
		byte[] b = other.array();
		int len = Math.min(a.length, b.length);
		for (int i = 0; i < len; i++) {
			if (a[i] != b[i]) {
				// Bytes compare as signed values, so for example 0x7F sorts after 0x80 (which is
				// -128).
				return a[i] < b[i] ? -1 : 1;
			}
		}
		// Only ids of different lengths reach here with a non-zero result; equal 16-byte ids
		// return 0.
		return a.length - b.length;
	}
}
