/*
 * Pairs a SecurityKeyType with the secret string that goes with it, both fixed at construction.
 * toString prints only the type, so neither a password nor a serialized key appears where the
 * object is logged.
 */
package com.renrilin.backup;

/**
 * What unlocks an archive's data key for archive maintenance: a private password (the key is stored wrapped with it)
 * or a custom key (the serialized key itself), as its SecurityKeyType says.
 */
public class DataKeyInfo {

	private final SecurityKeyType type;
	private final String info;

	public DataKeyInfo(SecurityKeyType type, String info) {
		this.type = type;
		this.info = info;
	}

	public SecurityKeyType getType() {
		return type;
	}

	/** The password, or the serialized custom key. */
	public String getInfo() {
		return info;
	}

	@Override
	public String toString() {
		// the secret itself is not shown
		return "DataKeyInfo[type=" + type + "]";
	}
}
