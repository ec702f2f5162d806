/*
 * Wraps a local storage read in one of three states: value present, empty, or error with a code;
 * empty and error results carry a null value.
 */
package com.renrilin.engine.v3.localstorage;

import java.util.NoSuchElementException;

/**
 * The answer of a local storage read: a value, nothing (empty), or an error with its code, so a caller can tell
 * "nothing stored" from "could not read".
 */
public final class LocalStorageResult<T> {

	public enum LocalStorageErrorCode {
		PLAN_DATA_IO_ERROR,
		FILE_ACTIVITY_IO_ERROR,
		OFFLINE_STORAGE_IO_ERROR,
		LOST_OFFLINE_STORAGE_IO_ERROR,
		DEVICE_EVENT_IO_ERROR,
		FORENSICS_DATA_IO_ERROR,
		LOCAL_FILE_VIEW_IO_ERROR,
		BACKUP_SESSION_DATA_IO_ERROR,
		IN_FLIGHT_WORK_IO_ERROR,
		DESTINATION_DATA_IO_ERROR
	}

	/**
	 * All empty results share this one instance, cast to whatever type is asked for.
	 */
	private static final LocalStorageResult<?> EMPTY = new LocalStorageResult<>(null, null);

	private final T value;
	private final LocalStorageErrorCode errorCode;

	private LocalStorageResult(T value, LocalStorageErrorCode errorCode) {
		this.value = value;
		this.errorCode = errorCode;
	}

	/** The value; null gives an empty result. */
	public static <T> LocalStorageResult<T> of(T value) {
		// Passing null to of gives the same result as empty, so a present result never holds null.
		return value == null ? empty() : new LocalStorageResult<>(value, null);
	}

	@SuppressWarnings("unchecked")
	public static <T> LocalStorageResult<T> empty() {
		return (LocalStorageResult<T>) EMPTY;
	}

	public static <T> LocalStorageResult<T> error(LocalStorageErrorCode errorCode) {
		return new LocalStorageResult<>(null, errorCode);
	}

	public boolean isPresent() {
		return value != null;
	}

	public boolean isEmpty() {
		return value == null && errorCode == null;
	}

	public boolean isError() {
		return errorCode != null;
	}

	public boolean isSuccess() {
		// Success includes empty, so a caller checking isSuccess must still test isPresent before
		// using the value.
		return errorCode == null;
	}

	/**
	 * The value, null when empty (a caller may ask for a thing whose absence is the good answer); an error throws.
	 */
	public T get() {
		if (errorCode != null) {
			// Throwing here rather than returning null keeps an error from being mistaken for
			// empty.
			throw new NoSuchElementException("error " + errorCode);
		}
		return value;
	}

	public LocalStorageErrorCode getErrorCode() {
		return errorCode;
	}

	@Override
	public String toString() {
		return isError() ? "LocalStorageResult[error=" + errorCode + "]" : "LocalStorageResult[" + value + "]";
	}
}
