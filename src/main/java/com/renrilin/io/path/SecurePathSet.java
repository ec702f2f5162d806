/*
 * A PathSet whose keys are never case-folded, whatever OS setOs is given.
 */
package com.renrilin.io.path;

/**
 * The backup paths in the form the archive keeps them (each name of a path encrypted), so that the side holding the
 * archive can tell which files are still selected. The encrypted names always differ by case.
 */
public class SecurePathSet extends PathSet {

	private static final long serialVersionUID = 1916373744307416567L;

	@Override
	protected boolean isCaseSensitive() {
		return true;
	}

	/**
	 * True when the path is selected, or when it is a directory that leads to a selected entry.
	 */
	public boolean isSelectedOrParent(String comparePath, boolean directory) {
		// E.g. with only "X/Y/Z/" selected, the directory "X/" is not selected by itself, but this
		// returns true because a selected entry lies below it.
		return isSelected(new Path(comparePath, directory)) || (directory && hasEntryBelow(comparePath, directory, true));
	}
}
