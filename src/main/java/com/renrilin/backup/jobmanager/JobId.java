/*
 * Wraps the id string a destination gives for a job as an immutable, serializable value whose
 * equality, hash code and text are those of the string.
 */
package com.renrilin.backup.jobmanager;

import java.io.Serializable;
import java.util.Objects;

/**
 * The id of a job that runs on the destination (an archive search job), as the destination gave it.
 */
public final class JobId implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String value;

	public JobId(String value) {
		// A null id is rejected here, so equals and hashCode never meet a null value.
		this.value = Objects.requireNonNull(value);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof JobId && value.equals(((JobId) o).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
