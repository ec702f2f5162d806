package com.renrilin.archive.key;

/**
 * Opens an encrypted archive key, e.g. with the owner's private password.
 */
public interface IArchiveKeyEncryptor {

	/**
	 * @return the key, or null when this encryptor cannot open it
	 */
	IArchiveKey decrypt(IEncryptedArchiveKey encryptedKey);
}
