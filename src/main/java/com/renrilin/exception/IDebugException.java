package com.renrilin.exception;

import java.util.List;

/**
 * An exception that carries logs and objects captured before it occurred.
 */
public interface IDebugException {
	/**
	 * @return a <code>List</code> of proceeding objects in the thread before the exception occurred
	 */
	@SuppressWarnings("rawtypes")
	public List getObjects();

	/**
	 * Adds proceeding objects in the thread before the exception occurred
	 * 
	 * @param objects
	 */
	public void addObjects(Object[] objects);

	/**
	 * @return the logs which detail activity and state in the thread before the exception occurred
	 */
	public String getLogs();

	/**
	 * Adds the logs of the provided {@link IExceptionLogger}.
	 * 
	 * @param logger
	 */
	public void addLogs(IExceptionLogger logger);

	/**
	 * The implementations in this package insert the given text ahead of the logs they already
	 * hold, so the newest logs read first.
	 */
	public void addLogs(String logs);

	/**
	 * @return true if the exception is to be reported at once
	 */
	public default boolean isSendNow() {
		return false;
	}

}
