package com.renrilin.domain.primitives.bulletins;

/*
 * Stand-in for the company's domain primitives library (not published anywhere): an exception that
 * carries a bulletin.
 */
public class BulletinException extends Exception {

	private static final long serialVersionUID = 1L;

	private final transient Bulletin bulletin;

	public BulletinException(Bulletin bulletin) {
		super(bulletin.toString());
		this.bulletin = bulletin;
	}

	public Bulletin getBulletin() {
		return bulletin;
	}
}
