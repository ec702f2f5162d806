package com.renrilin.domain.primitives.bulletins;

/*
 * Stand-in for the company's domain primitives library (not published anywhere): a message about
 * something that went wrong; subclasses say what, with their details.
 */
public class Bulletin {

	private final String detail;

	public Bulletin() {
		this("");
	}

	public Bulletin(String detail) {
		this.detail = detail;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + (detail.isEmpty() ? "" : "[" + detail + "]");
	}
}
