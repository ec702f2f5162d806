/*
 * Writes the header from an EntryDumpFunction, then walks the iterator from its first entry and
 * writes one row per entry, each as a UTF-8 line ending in a newline.
 */
package com.renrilin.archive;

import com.google.common.base.Joiner;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Dumps a table of a key-value store as CSV: a header line, then one line per entry.
 */
public final class DBDumpUtil {

	/**
	 * Joins fields with commas without quoting, writing null fields as null.
	 */
	public static final Joiner CSV_JOINER = Joiner.on(',').useForNull("null");

	/** The header and the row of each entry of a table's dump. */
	public interface EntryDumpFunction<K, V> {

		String getHeader();

		String getRow(K key, V value);
	}

	private DBDumpUtil() {
	}

	public static <K, V> void dump(RangeBoundedEntryIterator<K, V> it, EntryDumpFunction<K, V> fn, OutputStream out)
			throws IOException {
		writeLine(out, fn.getHeader());
		it.seekToFirst();
		while (it.valid()) {
			writeLine(out, fn.getRow(it.key(), it.value()));
			it.next();
		}
		// Flushes but does not close, so the caller keeps the stream.
		out.flush();
	}

	private static void writeLine(OutputStream out, String line) throws IOException {
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
	}
}
