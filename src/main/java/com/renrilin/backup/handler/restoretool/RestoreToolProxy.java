/*
 * Represents the restore tool for one user. It hands out a single RestoreFileUtilityService for
 * the tool's file operations while it is alive. close only flips the volatile flag; from then on
 * isAlive is false and getOperations throws, which RestoreToolFileUtilityService turns into a
 * service that is not ready.
 */
package com.renrilin.backup.handler.restoretool;

/**
 * Stand-in for the restore tool: a helper process run as the user a restore is for, so that the files it writes get
 * that user's rights. No such program is part of the project: this proxy does the tool's file operations in this
 * process, with the service's own rights. A closed proxy refuses every operation, as a tool that died would.
 */
public class RestoreToolProxy {

	private final String userName;
	private final RestoreFileUtilityService operations = new RestoreFileUtilityService();
	/**
	 * volatile, so a close on one thread is seen by restore threads at their next call; nothing
	 * sets it back to true.
	 */
	private volatile boolean alive = true;

	public RestoreToolProxy(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isAlive() {
		return alive;
	}

	public void close() {
		alive = false;
	}

	/** The tool's file operations; a tool that is gone throws. */
	ARestoreFileUtilityService getOperations() throws RestoreToolException {
		if (!alive) {
			throw new RestoreToolException("Restore tool for " + userName + " is gone", null);
		}
		return operations;
	}

	@Override
	public String toString() {
		return "RestoreToolProxy[userName=" + userName + ", alive=" + alive + "]";
	}
}
