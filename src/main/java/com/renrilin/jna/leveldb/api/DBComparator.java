/*
 * Supplies the key order and name that DBFactory wraps as a native comparator.
 */
package com.renrilin.jna.leveldb.api;

/**
 * A key order for a DB. LevelDB stores the name with the database and refuses to open it with a comparator of
 * another name.
 */
public interface DBComparator {

    int compare(byte[] a, byte[] b);

    String name();
}
