/*
 * Gives access to macOS file metadata. lstat reads status through the JDK's unix attribute view
 * without following links. The extended-attribute calls go through the C library from
 * MacMetadataLibraryLoader, looked up on each call, with the no-follow option.
 */
package com.renrilin.jna;

import com.renrilin.jna.mac.MacMetadataLibraryLoader;
import com.renrilin.jna.types.Stat;
import com.sun.jna.Memory;
import com.sun.jna.NativeLibrary;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Date;
import java.util.Map;

/**
 * The macOS system calls the client needs: the file status through the JDK's unix attributes, extended attributes
 * through the C library (of a link itself, never its target).
 */
public class DarwinPlatform {

	/** XATTR_NOFOLLOW in sys/xattr.h. */
	private static final int XATTR_NOFOLLOW = 0x0001;

	/** The status of the file (of a link itself); null when the file does not exist. */
	public Stat lstat(String path) throws IOException {
		try {
			// ctime is the status change time; any I/O error other than a missing file is thrown.
			Map<String, Object> attrs = Files.readAttributes(Paths.get(path), "unix:ctime,uid,gid,mode", LinkOption.NOFOLLOW_LINKS);
			return new Stat(new Date(((FileTime) attrs.get("ctime")).toMillis()), (Integer) attrs.get("uid"),
					(Integer) attrs.get("gid"), (Integer) attrs.get("mode"));
		} catch (NoSuchFileException e) {
			return null;
		}
	}

	/** The value of the file's extended attribute; null when it has none of that name. */
	public byte[] getxattr(String path, String name) throws IOException {
		NativeLibrary libc = libc();
		// A null buffer with size 0 asks only for the value's size; the other 0 is the position
		// argument.
		long size = libc.getFunction("getxattr").invokeLong(new Object[] { path, name, null, 0L, 0, XATTR_NOFOLLOW });
		// Any failure gives null, not only a missing name.
		if (size < 0) {
			return null;
		}
		if (size == 0) {
			// JNA's Memory cannot be created with size 0, so an empty value is returned without a
			// second call.
			return new byte[0];
		}
		Memory buf = new Memory(size);
		long read = libc.getFunction("getxattr").invokeLong(new Object[] { path, name, buf, size, 0, XATTR_NOFOLLOW });
		// The second call returns the number of bytes read, which may differ from size; a failure
		// there also gives null.
		return read < 0 ? null : buf.getByteArray(0, (int) read);
	}

	public void setxattr(String path, String name, byte[] value) throws IOException {
		// At least one byte is allocated because Memory rejects size 0, but the real length is
		// passed, so an empty value is set as empty.
		Memory buf = new Memory(Math.max(1, value.length));
		buf.write(0, value, 0, value.length);
		int rc = libc().getFunction("setxattr").invokeInt(new Object[] { path, name, buf, (long) value.length, 0, XATTR_NOFOLLOW });
		if (rc != 0) {
			// The C error code is not read; the message names only the attribute and the path.
			throw new IOException("setxattr " + name + " failed on " + path);
		}
	}

	private static NativeLibrary libc() throws IOException {
		NativeLibrary libc = MacMetadataLibraryLoader.INSTANCE.getLibrary();
		if (libc == null) {
			throw new IOException("No macOS C library");
		}
		return libc;
	}
}
