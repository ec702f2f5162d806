/*
 * Encrypts a file's path string with the cipher pair that the plan archive spec selects by its
 * cipher code, returning the result or UNSUCCESSFUL.
 */
package com.renrilin.dataextraction;

import com.renrilin.crypto.CryptoException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.PlanArchiveSpec;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Encrypts what the engine sends beside the blocks, such as a file's path (UTF-8), with the plan's cipher. Holds no
 * state: one instance serves every thread.
 */
public class DataEncryptor {

	private static final Logger log = LoggerFactory.getLogger(DataEncryptor.class);

	public DataEncryptionResult encryptFilePath(File file, PlanArchiveSpec planArchiveSpec) {
		try {
			// File.getPath gives the path as the File was built, relative or absolute, so the same
			// file named two ways encrypts differently.
			byte[] path = file.getPath().getBytes(StandardCharsets.UTF_8);
			return new DataEncryptionResult(
					planArchiveSpec.getBackupCiphers().getCipherPair(planArchiveSpec.getCipherCode()).encrypt(path));
		} catch (CryptoException | RuntimeException e) {
			log.warn("Unable to encrypt path with {}", planArchiveSpec, e);
			return DataEncryptionResult.UNSUCCESSFUL;
		}
	}
}
