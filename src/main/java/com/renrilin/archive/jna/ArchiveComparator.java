/*
 * Holds one shared, stateless comparator instance that a static getter hands out; the class itself
 * cannot be created.
 */
package com.renrilin.archive.jna;

import com.renrilin.jna.leveldb.api.DBComparator;

import java.util.Arrays;

/**
 * The key orders of the archive's LevelDB stores. The virtual tables (version 2) keep each table under its prefix
 * byte and order keys bytewise, unsigned, a shorter key before a longer one that it starts: the tables' first and
 * last keys (prefix + 0x00, prefix + 0xFF...) bound each table's range so.
 */
public final class ArchiveComparator {

	private static final DBComparator V2_VIRTUAL_TABLE = new DBComparator() {
		@Override
		public int compare(byte[] a, byte[] b) {
			return Arrays.compareUnsigned(a, b);
		}

		@Override
		public String name() {
			// LevelDB records the comparator name in each database and refuses to open it under a
			// comparator of another name, so this string must not change.
			return "renrilin.archive.V2VirtualTableComparator";
		}
	};

	private ArchiveComparator() {
	}

	public static DBComparator getV2VirtualTableComparator() {
		return V2_VIRTUAL_TABLE;
	}
}
