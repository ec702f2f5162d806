/*
 * Seven constants starting at SUNDAY, so each ordinal is Calendar's DAY_OF_WEEK minus one; ALL
 * keeps that order and cannot be changed.
 */
package com.renrilin.utils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The days of the week, e.g. for the days a run window is open on.
 */
public enum Weekday {
	SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY;

	/** every day of the week */
	public static final Set<Weekday> ALL = Collections.unmodifiableSet(EnumSet.allOf(Weekday.class));
}
