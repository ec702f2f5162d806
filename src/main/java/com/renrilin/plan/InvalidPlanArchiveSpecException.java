/*
 * A checked exception carrying only a message, declared by
 * IPlanArchiveSpecProvider.getPlanArchiveSpec.
 */
package com.renrilin.plan;

/**
 * A plan's archive spec cannot be had (e.g. its data key is unknown).
 */
public class InvalidPlanArchiveSpecException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidPlanArchiveSpecException(String message) {
		super(message);
	}
}
