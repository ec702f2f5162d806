/*
 * Maps each ArchiveKeyVersion to the factory set of that version, and V1 is the only entry, added
 * when the class loads. All V1 factories yield V1Key, which wraps a copy of the raw bytes and
 * hands out copies, so no caller can alter a key after it is made.
 */
package com.renrilin.archive.key;

import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.crypto.jce.ICryptoFallback;

import java.util.EnumMap;
import java.util.Map;

/**
 * The factories of each archive key version.
 */
public final class ArchiveKeyAbstractFactory {

	private static final Map<ArchiveKeyVersion, IArchiveKeyAbstractFactory> FACTORIES = new EnumMap<>(ArchiveKeyVersion.class);

	static {
		FACTORIES.put(ArchiveKeyVersion.V1, new V1Factory());
	}

	private ArchiveKeyAbstractFactory() {
	}

	public static IArchiveKeyAbstractFactory getFactory(ArchiveKeyVersion version) {
		// Returns null for a version that has no entry.
		return FACTORIES.get(version);
	}

	/**
	 * V1: the key is its raw bytes; a custom key's text form is DataKey's (Base64); a key kept under a private
	 * password is a SecureDataKey.
	 */
	private static final class V1Factory implements IArchiveKeyAbstractFactory {

		@Override
		public IArchiveKeyFactory createArchiveKeyFactory() {
			return rawKey -> new V1Key(rawKey.clone());
		}

		@Override
		public IArchiveKeyEncryptor createPasswordBasedArchiveKeyEncryptor(ICryptoFallback cryptoFallback,
				String password) {
			return encryptedKey -> {
				// A key of another class is turned into a SecureDataKey by passing its property
				// text through SecureDataKey.fromProperty.
				final SecureDataKey secureKey = encryptedKey instanceof SecureDataKey ? (SecureDataKey) encryptedKey
						: SecureDataKey.fromProperty(encryptedKey.toProperty());
				final DataKey dataKey = secureKey.getDataKey(password);
				// If getDataKey gives null, this returns null, which the encryptor contract reads
				// as a key it cannot open.
				return dataKey != null ? new V1Key(dataKey.array()) : null;
			};
		}

		@Override
		public IArchiveKeySerializer createArchiveKeySerializer() {
			return serializedKey -> new V1Key(new DataKey(serializedKey).array());
		}
	}

	/**
	 * A V1 key: the raw key bytes.
	 */
	private static final class V1Key implements IArchiveKey {
		private final byte[] rawKey;

		V1Key(byte[] rawKey) {
			this.rawKey = rawKey;
		}

		@Override
		public byte[] getRawKey() {
			return rawKey.clone();
		}
	}
}
