package com.renrilin.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * Checked exception that carries log text and toString snapshots of objects, and takes both over
 * from an IDebugException cause.
 */
public class DebugException extends Exception implements IDebugException {
	private static final long serialVersionUID = 3516655987879304532L;
	protected List<String> objects = new ArrayList<String>();
	private final StringBuffer logs = new StringBuffer();

	public DebugException() {
		super();
	}

	public DebugException(String message) {
		super(message);

	}

	public DebugException(String message, Throwable cause) {
		super(message, cause);

		if (cause instanceof IDebugException && cause != null) {
			IDebugException eCause = (IDebugException) cause;
			this.logs.append(eCause.getLogs());
			// The cause's list itself is adopted, so objects added to either exception appear in
			// both.
			this.objects = eCause.getObjects();
		}
	}

	public DebugException(String message, Object[] objects) {
		super(message);
		addObjects(objects);
	}

	public DebugException(String message, Throwable cause, Object[] objects) {
		super(message, cause);

		// copy inherited logs/objs, if they exist in cause Exception
		if (cause instanceof IDebugException && cause != null) {
			IDebugException eeCause = (IDebugException) cause;
			logs.append(eeCause.getLogs());
			// Copied, not shared; the cause's entries come before the given objects.
			this.objects.addAll(eeCause.getObjects());
		}
		addObjects(objects);
	}

	public List<String> getObjects() {
		// The live list, not a copy.
		return this.objects;
	}

	/**
	 * Invokes toString() on each element in the objects array; the results of toString() are added to the exception's
	 * collection; ignores null values
	 * 
	 * @param objects
	 */
	@Override
	public void addObjects(Object[] objects) {
		if (objects != null && objects.length > 0) {
			for (Object element : objects) {
				if (element != null) {
					this.objects.add(element.toString());
				}
			}
		}
	}

	public String getLogs() {
		return this.logs.toString();
	}

	/**
	 * Adds the logs of the provided {@link IExceptionLogger}.
	 * 
	 * @param logger
	 */
	@Override
	public void addLogs(IExceptionLogger logger) {
		// Prepended, so the newest logs come first, ahead of any inherited from the cause.
		this.logs.insert(0, logger.toString());
	}

	/**
	 * Prepends the given logs.
	 * 
	 * @param logs
	 */
	@Override
	public void addLogs(String logs) {
		this.logs.insert(0, logs);
	}

}
