package com.renrilin.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * Unchecked counterpart of DebugException; a cause's logs and objects are carried over in the same
 * way.
 */
public class DebugRuntimeException extends RuntimeException implements IDebugException {
	private static final long serialVersionUID = -3825132497103412701L;

	protected List<String> objects = new ArrayList<String>();
	private final StringBuffer logs = new StringBuffer();

	public DebugRuntimeException() {
		super();

	}

	public DebugRuntimeException(String message) {
		super(message);

	}

	public DebugRuntimeException(String message, Throwable cause) {
		super(message, cause);

		if (cause instanceof IDebugException && cause != null) {
			IDebugException eCause = (IDebugException) cause;
			this.logs.append(eCause.getLogs());
			// Shares the cause's list instead of copying it, so later additions show in both
			// exceptions.
			this.objects = eCause.getObjects();
		}
	}

	public DebugRuntimeException(String message, Object[] objects) {
		super(message);

		addObjects(objects);
	}

	public DebugRuntimeException(String message, Throwable cause, Object[] objects) {
		super(message, cause);

		// copy inherited logs/objs, if they exist in cause Exception
		if (cause instanceof IDebugException && cause != null) {
			IDebugException eeCause = (IDebugException) cause;
			logs.append(eeCause.getLogs());
			// Copied, not shared; the cause's entries come first, then the given objects.
			this.objects.addAll(eeCause.getObjects());
		}
		addObjects(objects);

	}

	@Override
	public List<String> getObjects() {
		// The live list, not a copy.
		return this.objects;
	}

	@Override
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
		// Inserted at the front, so the most recent logs come first.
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

}
