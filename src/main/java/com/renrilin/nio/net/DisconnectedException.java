/*
 * Extends IOException, so code that catches IOException around a write also catches a closed
 * connection.
 */
package com.renrilin.nio.net;

import java.io.IOException;

/**
 * Thrown when writing to a connection that is closed.
 */
public class DisconnectedException extends IOException {

	private static final long serialVersionUID = -3478229000611426014L;

	public DisconnectedException(String message) {
		super(message);
	}
}
