package com.renrilin.archive.key;

import java.util.EnumMap;
import java.util.Map;

/**
 * The factories of each archive key version.
 */
public final class ArchiveKeyAbstractFactory {

	private static final Map<ArchiveKeyVersion, IArchiveKeyAbstractFactory> FACTORIES = new EnumMap<>(ArchiveKeyVersion.class);

	static {
		FACTORIES.put(ArchiveKeyVersion.V1, () -> rawKey -> new V1Key(rawKey.clone()));
	}

	private ArchiveKeyAbstractFactory() {
	}

	public static IArchiveKeyAbstractFactory getFactory(ArchiveKeyVersion version) {
		return FACTORIES.get(version);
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
