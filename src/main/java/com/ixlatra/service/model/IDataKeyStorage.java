package com.ixlatra.service.model;

import com.renrilin.archive.key.IArchiveKey;

/**
 * Where the service keeps the keys the authority gave it.
 */
public interface IDataKeyStorage {

	/**
	 * @return the login key, or null while the service has none
	 */
	IArchiveKey getLoginKey();
}
