package com.renrilin.exception;

/**
 * A runtime exception that provides more detailed state information in addition to an error message.
 * <p>
 * The <em>logs</em> represent logs produced by the {@link IExceptionLogger} that generated the exception.
 * <p>
 * The <em>objects</em> represent the "toString" representations of objects of interest at the time the exception was
 * generated.
 */
@Deprecated
public class EmailedRuntimeException extends BaseEmailedRuntimeException {

	/**
	 * Only forwards to BaseEmailedRuntimeException.
	 */
	private static final long serialVersionUID = 8854968247772661938L;

	public EmailedRuntimeException() {
		super();
	}

	public EmailedRuntimeException(String message) {
		super(message);
	}

	public EmailedRuntimeException(String message, Throwable cause) {
		// Only an IEmailedException cause passes on its logs and objects; its object list is
		// shared, not copied.
		super(message, cause);
	}

	public EmailedRuntimeException(String message, Object[] objects) {
		// Every element of objects must be non-null, or construction throws NullPointerException.
		super(message, objects);
	}

	public EmailedRuntimeException(String message, Throwable cause, Object[] objects) {
		super(message, cause, objects);
	}

}
