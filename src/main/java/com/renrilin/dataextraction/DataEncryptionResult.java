/*
 * Wraps the bytes DataEncryptor produced; a null array marks failure, which is what the shared
 * UNSUCCESSFUL instance carries.
 */
package com.renrilin.dataextraction;

/**
 * Data encrypted with a plan's cipher, or the failure to encrypt it.
 */
public final class DataEncryptionResult {

	public static final DataEncryptionResult UNSUCCESSFUL = new DataEncryptionResult(null);

	private final byte[] encryptedData;

	DataEncryptionResult(byte[] encryptedData) {
		this.encryptedData = encryptedData;
	}

	public boolean isSuccessful() {
		return encryptedData != null;
	}

	/**
	 * The array is returned as held, not copied.
	 */
	public byte[] getEncryptedData() {
		return encryptedData;
	}
}
