/*
 * An IOException subtype, so a stop raised by check() travels up through code that already
 * declares IOException.
 */
package com.renrilin.io;

import java.io.IOException;

/**
 * Thrown by Control.check() to stop the operation that checks it.
 */
public class ControlException extends IOException {

	private static final long serialVersionUID = -6617391616359524062L;

	public ControlException() {
	}

	public ControlException(String message) {
		super(message);
	}
}
