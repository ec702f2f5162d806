package com.renrilin.archive.key;

/**
 * Makes archive keys of one version.
 */
public interface IArchiveKeyFactory {

	/**
	 * @return the key made of the raw key bytes alone
	 */
	IArchiveKey createWithoutMetadata(byte[] rawKey);
}
