/*
 * Holds a data key, a cipher code and a key version that are fixed at construction, plus
 * BackupCiphers that are built from the key on first request and reused afterwards.
 */
package com.renrilin.plan;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupCiphers.CipherCode;

/**
 * How a plan's data is kept in its archive: the plan's data key, the cipher its blocks and paths are encrypted with,
 * and the version of the key. Without a key (forensics, which sends no data) there are no ciphers.
 */
public class PlanArchiveSpec {

	private final IArchiveKey dataKey;
	private final CipherCode cipherCode;
	private final int dataKeyVersion;
	/**
	 * Null until getBackupCiphers first runs; guarded by the instance lock.
	 */
	private BackupCiphers backupCiphers;

	public PlanArchiveSpec(IArchiveKey dataKey, CipherCode cipherCode, int dataKeyVersion) {
		this.dataKey = dataKey;
		this.cipherCode = cipherCode;
		this.dataKeyVersion = dataKeyVersion;
	}

	/** The ciphers made from the data key (made once); a spec without a key throws NullPointerException. */
	public synchronized BackupCiphers getBackupCiphers() {
		// Because the method is synchronized, the check and the creation happen together, so
		// concurrent callers all share one BackupCiphers instance.
		if (backupCiphers == null) {
			backupCiphers = new BackupCiphers(java.util.Objects.requireNonNull(dataKey, "no data key"));
		}
		return backupCiphers;
	}

	public CipherCode getCipherCode() {
		return cipherCode;
	}

	@Override
	public String toString() {
		// Shows the key version and whether a key is present, but never the key itself.
		return "PlanArchiveSpec[cipherCode=" + cipherCode + ", dataKeyVersion=" + dataKeyVersion
				+ (dataKey == null ? ", no key" : "") + "]";
	}
}
