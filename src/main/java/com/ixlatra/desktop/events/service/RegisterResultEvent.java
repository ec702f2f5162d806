/*
 * Carries the integer result code of a registration attempt; its meaning is left to the listener.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.event.Event;

/**
 * The result code of a registration.
 */
public class RegisterResultEvent extends Event {

	private static final long serialVersionUID = 1L;

	private final int resultCode;

	public RegisterResultEvent(Object source, int resultCode) {
		super(source);
		this.resultCode = resultCode;
	}

	public int getResultCode() {
		return resultCode;
	}
}
