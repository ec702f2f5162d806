package com.renrilin.archive.key;

/**
 * An archive's data key as the destination keeps it: encrypted, so that only the owner can unwrap it (see the
 * target archive properties' secure data key).
 */
public interface IEncryptedArchiveKey {

	/**
	 * @return the key, or null when the encryptor (e.g. a wrong password) cannot open it
	 */
	IArchiveKey getArchiveKey(IArchiveKeyEncryptor encryptor);

	/**
	 * @return the text form the properties store (read back by the key's own class)
	 */
	String toProperty();
}
