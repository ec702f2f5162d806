package com.renrilin.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * <strong>DEPRECATED:</strong> use the entire family of classes that implement {@link IDebugException}
 */
@Deprecated
public class BaseEmailedException extends Exception implements IEmailedException {

	private static final long serialVersionUID = -367427157599903737L;

	protected List<String> objects = new ArrayList<String>();
	private final StringBuffer logs = new StringBuffer();

	public BaseEmailedException() {
		super();
	}

	public BaseEmailedException(String message) {
		super(message);
	}

	public BaseEmailedException(String message, Throwable cause) {
		super(message, cause);

		// This accepts any IDebugException cause, while the three-argument constructor only
		// accepts IEmailedException causes.
		if (cause instanceof IDebugException) {
			IDebugException eCause = (IDebugException) cause;
			this.logs.append(eCause.getLogs());
			// The cause's list itself is adopted, not copied, so later additions through either
			// exception appear in both.
			this.objects = eCause.getObjects();
		}
	}

	public BaseEmailedException(String message, Object[] objects) {
		super(message);

		// Null entries are skipped; a null or empty array adds nothing.
		if (objects != null && objects.length > 0) {
			for (Object element : objects) {
				if (element != null) {
					this.objects.add(element.toString());
				}
			}
		}
	}

	public BaseEmailedException(String message, Throwable cause, Object[] objects) {
		super(message, cause);

		// copy inherited logs/objs, if they exist in cause Exception
		if (cause instanceof IEmailedException) {
			IEmailedException eeCause = (IEmailedException) cause;
			logs.append(eeCause.getLogs());
			// Copied, with the cause's entries first and the given objects after them.
			this.objects.addAll(eeCause.getObjects());
		}

		if (objects != null && objects.length > 0) {
			for (Object element : objects) {
				if (element != null) {
					this.objects.add(element.toString());
				}
			}
		}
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
	public void addLogs(IExceptionLogger logger) {
		// Prepended, so the newest logs come before those inherited from a cause.
		this.logs.insert(0, logger.toString());
	}

	/**
	 * Prepends the given logs.
	 * 
	 * @param logs
	 */
	public void addLogs(String logs) {
		this.logs.insert(0, logs);
	}
}
