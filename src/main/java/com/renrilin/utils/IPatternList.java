/*
 * Implementations decide how a path is tested; getPatternStrings gives the expression texts, which
 * PatternList.addPatterns copies.
 */
package com.renrilin.utils;

import java.util.List;

/**
 * A list of regular expressions that paths are matched against.
 */
public interface IPatternList {

	/**
	 * @return true when one of the patterns matches the whole path
	 */
	boolean match(String path);

	List<String> getPatternStrings();
}
