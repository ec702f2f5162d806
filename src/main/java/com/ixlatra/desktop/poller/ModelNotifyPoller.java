/*
 * Queues changed models and, on each timed check, calls notifyUpdate once per model in the order
 * first added. The set is the only shared state, and add and performCheck both lock on it.
 */
package com.ixlatra.desktop.poller;

import com.ixlatra.desktop.model.Model;

import java.util.LinkedHashSet;
import java.util.Set;

import com.renrilin.watcher.ISystemCheck;

/**
 * Tells the observers of changed models later, once per period, each model once however often it changed.
 */
public class ModelNotifyPoller implements ISystemCheck {

	private final long period;
	private final Set<Model> changed = new LinkedHashSet<Model>();

	public ModelNotifyPoller(long period) {
		this.period = period;
	}

	public void add(Model model) {
		synchronized (changed) {
			changed.add(model);
		}
	}

	public long getDelay() {
		return period;
	}

	public boolean performCheck() {
		Model[] models;
		synchronized (changed) {
			// Copying and clearing under the lock lets add go on while observers run outside it,
			// so a model changed during notification waits for the next period.
			models = changed.toArray(new Model[changed.size()]);
			changed.clear();
		}
		for (Model m : models) {
			m.notifyUpdate();
		}
		return true;
	}
}
