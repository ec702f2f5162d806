package com.renrilin.domain.primitives;

/*
 * Stand-in for the company's domain primitives library (not published anywhere): the value of a
 * result that carries none.
 */
public final class Unit {

	public static final Unit INSTANCE = new Unit();

	private Unit() {
	}

	@Override
	public String toString() {
		return "Unit";
	}
}
