/*
 * Groups the three ways to get an IArchiveKey of one version: from raw bytes, by unwrapping with a
 * password, or from text.
 */
package com.renrilin.archive.key;

import com.renrilin.crypto.jce.ICryptoFallback;

/**
 * The factories for the keys of one archive key version.
 */
public interface IArchiveKeyAbstractFactory {

	IArchiveKeyFactory createArchiveKeyFactory();

	IArchiveKeyEncryptor createPasswordBasedArchiveKeyEncryptor(ICryptoFallback cryptoFallback, String password);

	IArchiveKeySerializer createArchiveKeySerializer();
}
