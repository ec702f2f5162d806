/*
 * Wraps the input in a CharSequence that checks the clock on every charAt. Once the deadline has
 * passed it throws the unchecked DeadlinePassed out of the matcher, and matches turns that into a
 * checked TimeoutException. The clock is read only inside charAt, so the limit takes effect at the
 * next character read.
 */
package com.renrilin.regex;

import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

/**
 * A regular expression whose match gives up after a time limit, so a user's pattern cannot hold an archive search
 * for long on one input.
 */
public class TimeLimitedPattern {

	/** How long one match may run. */
	public static final long DEFAULT_TIMEOUT_MILLIS = 5000L;

	private final Pattern pattern;
	private final long timeoutMillis;

	private TimeLimitedPattern(Pattern pattern, long timeoutMillis) {
		this.pattern = pattern;
		this.timeoutMillis = timeoutMillis;
	}

	public static TimeLimitedPattern compile(String regex, int flags) {
		return new TimeLimitedPattern(Pattern.compile(regex, flags), DEFAULT_TIMEOUT_MILLIS);
	}

	/**
	 * Tell if the whole input matches.
	 *
	 * @throws TimeoutException when the match ran past the time limit
	 */
	public boolean matches(CharSequence input) throws TimeoutException {
		// Each call gets its own deadline: with 5000 ms, a match started at time t fails at the
		// first charAt after t + 5000.
		final long deadline = System.currentTimeMillis() + timeoutMillis;
		try {
			return pattern.matcher(new DeadlineCharSequence(input, deadline)).matches();
		} catch (DeadlinePassed e) {
			// The message names the pattern and the limit, but not the input.
			throw new TimeoutException("regex=" + pattern.pattern() + " ran longer than " + timeoutMillis + " ms");
		}
	}

	@Override
	public String toString() {
		return pattern.pattern();
	}

	/**
	 * Unchecked so that it can escape Matcher, whose methods declare no checked exceptions;
	 * matches always catches it.
	 */
	private static final class DeadlinePassed extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/** The matcher reads the input through charAt, so the deadline is checked as it goes. */
	private static final class DeadlineCharSequence implements CharSequence {
		private final CharSequence inner;
		private final long deadline;

		DeadlineCharSequence(CharSequence inner, long deadline) {
			this.inner = inner;
			this.deadline = deadline;
		}

		@Override
		public char charAt(int index) {
			if (System.currentTimeMillis() > deadline) {
				throw new DeadlinePassed();
			}
			return inner.charAt(index);
		}

		@Override
		public int length() {
			return inner.length();
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			// Sub-sequences keep the same deadline, so the limit covers reads through them too.
			return new DeadlineCharSequence(inner.subSequence(start, end), deadline);
		}

		@Override
		public String toString() {
			return inner.toString();
		}
	}
}
