/*
 * Maps computer guids to ComputerModels in a synchronized map, and the last list constructed is
 * reachable statically. setComputers rebuilds the map from the service's list, reusing the models
 * of known guids. It then notifies the reused models and finally the list itself, all outside the
 * map's lock. Readers that iterate work on a copy taken under the map's lock.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.Computer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The computers of the account (and the friends' computers this one backs up to or for), by guid. A new list from
 * the service keeps the models of the computers still in it, so their observers stay attached.
 */
public class ComputerListModel extends Model {

	private static ComputerListModel self;

	private final Map<Long, ComputerModel> computers = Collections.synchronizedMap(new HashMap<Long, ComputerModel>());

	public ComputerListModel() {
		self = this;
	}

	public static ComputerListModel getInstance() {
		// Only an assertion guards this; with assertions off, null is returned before any list is
		// constructed.
		assert self != null : "Unable to get ComputerListModel, instance not created yet.";
		return self;
	}

	/**
	 * Null when no computer has the guid.
	 */
	public ComputerModel getComputer(long guid) {
		return computers.get(guid);
	}

	/**
	 * This computer's model; null until the list names it.
	 */
	public ComputerModel getMyComputer() {
		for (ComputerModel model : getComputerModelsClone()) {
			if (model.isSelf()) {
				return model;
			}
		}
		return null;
	}

	public boolean isEmpty() {
		return computers.isEmpty();
	}

	/**
	 * A copy of the computer models, in no order.
	 */
	public List<ComputerModel> getComputerModelsClone() {
		// Copying iterates the values, and iterating a synchronized map needs the map's own lock.
		synchronized (computers) {
			return new ArrayList<ComputerModel>(computers.values());
		}
	}

	/**
	 * Replaces the list with the computers the service sent. A computer already known keeps its model (updated and
	 * notified); new ones get a model; the list's observers are notified.
	 */
	public void setComputers(Computer... array) {
		List<ComputerModel> updated = new ArrayList<ComputerModel>();
		synchronized (computers) {
			Map<Long, ComputerModel> existing = new HashMap<Long, ComputerModel>(computers);
			// Guids missing from the new array are dropped along with their models. Example: known
			// 1 and 2, array 2 and 3. Guid 2 keeps its model, 3 gets a new one, and 1 is gone.
			computers.clear();
			for (Computer c : array) {
				ComputerModel model = existing.get(c.getGuid());
				if (model == null) {
					model = new ComputerModel(c);
				} else {
					model.setComputer(c);
					updated.add(model);
				}
				computers.put(c.getGuid(), model);
			}
		}
		// Only reused models are notified here; new models have no observers yet.
		for (ComputerModel model : updated) {
			model.notifyUpdate();
		}
		notifyUpdate();
	}

	/**
	 * Forgets the destination usages of every computer (new ones follow).
	 */
	public void clearUsages() {
		for (ComputerModel model : getComputerModelsClone()) {
			model.clearUsages();
		}
	}
}
