package com.renrilin.config;

/**
 * A config component that a ConfigSet orders and matches by a key of its own.
 */
public interface ConfigComparable<T> extends Comparable<T> {

	/**
	 * @return true when the key the component compares by is set
	 */
	boolean isComparableValid();
}
