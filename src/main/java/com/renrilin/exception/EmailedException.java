/*
 * Deprecated checked exception whose constructors each forward unchanged to the matching
 * BaseEmailedException constructor.
 */
package com.renrilin.exception;

@Deprecated
public class EmailedException extends BaseEmailedException {

	private static final long serialVersionUID = -6297774623412309353L;

	public EmailedException() {
		super();
	}

	public EmailedException(String message) {
		super(message);
	}

	/**
	 * @param objects
	 *        objects whose 'toString' results are stored with the exception
	 */
	public EmailedException(String message, Object[] objects) {
		super(message, objects);
	}

	public EmailedException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Logs and objects from an IEmailedException cause are copied before these objects are
	 * appended.
	 */
	public EmailedException(String message, Throwable cause, Object[] objects) {
		super(message, cause, objects);
	}
}
