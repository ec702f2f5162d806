package com.renrilin.archive.key;

/**
 * The factories for the keys of one archive key version.
 */
public interface IArchiveKeyAbstractFactory {

	IArchiveKeyFactory createArchiveKeyFactory();
}
