/*
 * equals and hashCode use the Objects helpers, so null parts are allowed and two (null, null)
 * pairs are equal. Pairs with equal parts are equal whatever their generic types.
 */
package com.renrilin.utils;

import java.util.Objects;

/**
 * Two values kept together; equal when both values are equal.
 */
public class Pair<A, B> {

	private final A one;
	private final B two;

	public Pair(A one, B two) {
		this.one = one;
		this.two = two;
	}

	public static <A, B> Pair<A, B> of(A one, B two) {
		return new Pair<A, B>(one, two);
	}

	public A getOne() {
		return one;
	}

	public B getTwo() {
		return two;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) o;
		return Objects.equals(one, other.one) && Objects.equals(two, other.two);
	}

	@Override
	public int hashCode() {
		return Objects.hash(one, two);
	}

	@Override
	public String toString() {
		return "(" + one + ", " + two + ")";
	}
}
