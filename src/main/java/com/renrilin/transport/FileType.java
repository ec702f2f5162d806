/*
 * Maps each FileStat type byte to an enum constant and back. fromByte searches the constants in
 * order and throws for an unknown byte, so only the six listed bytes round-trip. The is* checks
 * pass the stored byte to FileStat's own predicates.
 */
package com.renrilin.transport;

import com.renrilin.os.file.FileStat;

/**
 * The type of a backed-up file, as an enum over the type bytes of FileStat.
 */
public enum FileType {
	FILE(FileStat.FILE),
	DIR(FileStat.DIRECTORY),
	NAMED_STREAM(FileStat.NAMED_STREAM),
	RESOURCE_FORK(FileStat.RESOURCE_FORK),
	SYMLINK(FileStat.SYMLINK),
	SPECIAL(FileStat.SPECIAL);

	private final byte value;

	FileType(byte value) {
		this.value = value;
	}

	public static FileType fromByte(byte value) {
		for (FileType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		throw new IllegalArgumentException("No FileType for " + value);
	}

	public static byte toByte(FileType fileType) {
		return fileType.value;
	}

	public boolean isFile() {
		return FileStat.isFile(value);
	}

	public boolean isDirectory() {
		return FileStat.isDirectory(value);
	}

	public boolean isSymlink() {
		return FileStat.isSymlink(value);
	}

	public boolean isResourceFile() {
		return FileStat.isResourceFile(value);
	}

	public boolean isSpecialFile() {
		return FileStat.isSpecialFile(value);
	}
}
