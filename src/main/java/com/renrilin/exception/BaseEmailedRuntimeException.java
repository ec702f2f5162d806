package com.renrilin.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime counterpart of BaseEmailedException.
 */
@Deprecated
public class BaseEmailedRuntimeException extends RuntimeException implements IEmailedException {

	private static final long serialVersionUID = 5773059117921397706L;

	protected List<String> objects = new ArrayList<String>();
	private final StringBuffer logs = new StringBuffer();

	public BaseEmailedRuntimeException() {
		super();
	}

	public BaseEmailedRuntimeException(String message) {
		super(message);
	}

	public BaseEmailedRuntimeException(String message, Throwable cause) {
		super(message, cause);

		if (cause instanceof IEmailedException) {
			IEmailedException eCause = (IEmailedException) cause;
			this.logs.append(eCause.getLogs());
			// The cause's list is shared, not copied, so additions through either exception appear
			// in both.
			this.objects = eCause.getObjects();
		}
	}

	public BaseEmailedRuntimeException(String message, Object[] objects) {
		super(message);

		// Entries are not null-checked here; a null element throws NullPointerException.
		if (objects != null && objects.length > 0) {
			for (Object element : objects) {
				this.objects.add(element.toString());
			}
		}
	}

	public BaseEmailedRuntimeException(String message, Throwable cause, Object[] objects) {
		super(message, cause);

		// copy inherited logs/objs, if they exist in cause Exception
		if (cause instanceof IEmailedException) {
			IEmailedException eeCause = (IEmailedException) cause;
			this.logs.append(eeCause.getLogs());
			// Copied, with the cause's entries first and the given objects after them.
			this.objects.addAll(eeCause.getObjects());
		}

		if (objects != null && objects.length > 0) {
			for (Object element : objects) {
				this.objects.add(element.toString());
			}
		}
	}

	public List<String> getObjects() {
		return this.objects;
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
		// Prepended, so later logs appear before those taken from the cause.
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

	/**
	 * Invokes toString() on each element in the objects array; the results of toString() are added to the exception's
	 * collection
	 * 
	 * @param objects
	 */
	public void addObjects(Object[] objects) {
		// Every element must be non-null; a null or empty array adds nothing.
		if (objects != null && objects.length > 0) {
			for (Object element : objects) {
				this.objects.add(element.toString());
			}
		}
	}

}
