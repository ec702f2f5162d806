package com.renrilin.domain.primitives;

import com.renrilin.domain.primitives.bulletins.Bulletin;

import java.util.function.Consumer;

/*
 * Stand-in for the company's domain primitives library (not published anywhere): the outcome of
 * an operation, a value on success or a bulletin that says what failed.
 */
public final class Result<T> {

	private final T value;
	private final Bulletin failure;

	private Result(T value, Bulletin failure) {
		this.value = value;
		this.failure = failure;
	}

	public static <T> Result<T> success(T value) {
		return new Result<>(value, null);
	}

	public static <T> Result<T> failure(Bulletin failure) {
		return new Result<>(null, failure);
	}

	public boolean succeeded() {
		return failure == null;
	}

	/** Runs the consumer with the failure's bulletin, if this is a failure. */
	public void execFailure(Consumer<Bulletin> consumer) {
		if (failure != null) {
			consumer.accept(failure);
		}
	}

	@Override
	public String toString() {
		return failure == null ? "Success[" + value + "]" : "Failure[" + failure + "]";
	}
}
