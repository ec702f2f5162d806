package com.ixlatra.desktop.task.destinations;

/**
 * A tab of the destinations panel: a list of computers of one kind and the details of the one selected.
 */
public interface IDestinationsTab {

	/** Whether the tab lists the computer. */
	boolean hasComputer(long guid);

	/** Selects the computer in the tab's list. */
	void selectComputer(long guid);

	/**
	 * Called before the tab (or its panel) goes.
	 * 
	 * @return false to stay (unsaved changes)
	 */
	boolean hide();
}
