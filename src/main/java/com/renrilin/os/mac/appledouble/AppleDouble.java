/*
 * Reads any existing AppleDouble file into a map of entry id to bytes, replaces the resource fork
 * entry, and writes the whole file anew, so Finder info and other entries survive. Entries sit in
 * a TreeMap, so they are always written in ascending id order.
 */
package com.renrilin.os.mac.appledouble;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.TreeMap;

/**
 * AppleDouble files ("._name" beside the data file), where systems other than a Mac keep a file's resource fork and
 * Finder info: a header (magic 0x00051607, version 0x00020000, 16 filler bytes, entry count), the entry descriptors
 * (id, offset, length) and the entries' data.
 */
public final class AppleDouble {

	public static final String PREFIX = "._";

	private static final int MAGIC = 0x00051607;
	private static final int VERSION = 0x00020000;
	/**
	 * The header is 4 magic bytes, 4 version bytes, 16 filler bytes and a 2-byte entry count.
	 */
	private static final int HEADER_SIZE = 26;
	/**
	 * Each descriptor is three 4-byte ints: id, offset and length.
	 */
	private static final int DESCRIPTOR_SIZE = 12;
	private static final int RESOURCE_FORK_ID = 2;

	private AppleDouble() {
	}

	public static File getAppleDoubleFile(File actualFile) {
		return new File(actualFile.getParentFile(), PREFIX + actualFile.getName());
	}

	/**
	 * Puts the resource data into the AppleDouble file of the data file, keeping the other entries it has.
	 *
	 * @return the AppleDouble file
	 */
	public static File addResouceData(File actualFile, File resourceFile) throws IOException {
		final File appleDouble = getAppleDoubleFile(actualFile);
		final TreeMap<Integer, byte[]> entries = appleDouble.exists() ? read(appleDouble) : new TreeMap<Integer, byte[]>();
		entries.put(RESOURCE_FORK_ID, Files.readAllBytes(resourceFile.toPath()));
		write(appleDouble, entries);
		return appleDouble;
	}

	private static TreeMap<Integer, byte[]> read(File appleDouble) throws IOException {
		final ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(appleDouble.toPath()));
		final TreeMap<Integer, byte[]> entries = new TreeMap<Integer, byte[]>();
		// A file shorter than a header, or with the wrong magic, is rejected. Version and filler
		// are skipped by jumping to the count at byte 24, which is read as unsigned.
		if (buf.remaining() < HEADER_SIZE || buf.getInt() != MAGIC) {
			throw new IOException("Not an AppleDouble file: " + appleDouble);
		}
		buf.position(HEADER_SIZE - 2);
		final int count = buf.getShort() & 0xffff;
		for (int i = 0; i < count; i++) {
			final int id = buf.getInt();
			final int offset = buf.getInt();
			final int length = buf.getInt();
			final byte[] data = new byte[length];
			// Offsets count from the start of the file, so each entry's data is copied straight
			// out of the whole-file array.
			System.arraycopy(buf.array(), offset, data, 0, length);
			entries.put(id, data);
		}
		return entries;
	}

	private static void write(File appleDouble, TreeMap<Integer, byte[]> entries) throws IOException {
		int size = HEADER_SIZE + entries.size() * DESCRIPTOR_SIZE;
		for (byte[] data : entries.values()) {
			size += data.length;
		}
		final ByteBuffer buf = ByteBuffer.allocate(size);
		buf.putInt(MAGIC).putInt(VERSION).put(new byte[16]).putShort((short) entries.size());
		// Example: entries 2 (100 bytes) and 9 (32 bytes) start their data at 26 + 2*12 = 50.
		// Entry 2 sits at offset 50, entry 9 at 150, and the file is 182 bytes.
		int offset = HEADER_SIZE + entries.size() * DESCRIPTOR_SIZE;
		for (java.util.Map.Entry<Integer, byte[]> entry : entries.entrySet()) {
			buf.putInt(entry.getKey()).putInt(offset).putInt(entry.getValue().length);
			offset += entry.getValue().length;
		}
		for (byte[] data : entries.values()) {
			buf.put(data);
		}
		// Files.write creates or truncates the file, so it is rewritten whole.
		Files.write(appleDouble.toPath(), buf.array());
	}
}
