/*
 * An unchecked exception carrying only a message, so version reduction can throw it up through
 * callers without declaring it.
 */
package com.renrilin.backup.manifest.maintenance;

/**
 * Version reduction found the transaction log out of step with the manifest (a reduction point or completion that
 * does not match): the log is to be cleared. (ArchiveMaintenanceJob holds the older, nested form.)
 */
public class ClearTxLogException extends RuntimeException {

	private static final long serialVersionUID = 3544999506304425893L;

	public ClearTxLogException(String message) {
		super(message);
	}
}
