/*
 * Subclasses change their value and then call notifyModified. Listeners are kept per instance,
 * each with the event classes it asked for, and they get new event objects on every modification.
 * The locked flag is only stored here; ConfigItem.setValue is what honours it.
 */
package com.renrilin.config;

import com.renrilin.event.IListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The base of the config items and maps: a locked flag (a locked item keeps its value), a publish
 * flag, and the listeners that hear of modifications.
 */
public abstract class AConfigItem implements Serializable {

	private static final long serialVersionUID = 2563870447407713006L;

	private static final Logger log = Logger.getLogger(AConfigItem.class.getName());

	private boolean locked;
	private boolean publish;

	/** the listeners and the event classes each registered for; not part of a copy */
	private transient Map<IListener, List<Class<? extends AConfigItemModifiedEvent>>> listeners;

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isPublish() {
		return publish;
	}

	/**
	 * The listener gets an event of the given class each time this item is modified.
	 */
	public synchronized void addListener(IListener listener, Class<? extends AConfigItemModifiedEvent> eventClass) {
		if (listeners == null) {
			listeners = new LinkedHashMap<IListener, List<Class<? extends AConfigItemModifiedEvent>>>();
		}
		List<Class<? extends AConfigItemModifiedEvent>> classes = listeners.get(listener);
		if (classes == null) {
			classes = new ArrayList<Class<? extends AConfigItemModifiedEvent>>();
			listeners.put(listener, classes);
		}
		// A class registered twice for the same listener is kept once, so it yields one event per
		// modification.
		if (!classes.contains(eventClass)) {
			classes.add(eventClass);
		}
	}

	public synchronized void removeListener(IListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * Sends each listener a new event of each class it registered for. A listener that fails is
	 * logged and the others still hear of it.
	 */
	protected void notifyModified() {
		Map<IListener, List<Class<? extends AConfigItemModifiedEvent>>> copy;
		// The map is copied under the lock and the listeners are called without it, so a listener
		// that adds or removes listeners does not change this pass.
		synchronized (this) {
			if (listeners == null || listeners.isEmpty()) {
				return;
			}
			copy = new LinkedHashMap<IListener, List<Class<? extends AConfigItemModifiedEvent>>>(listeners);
		}
		for (Map.Entry<IListener, List<Class<? extends AConfigItemModifiedEvent>>> e : copy.entrySet()) {
			for (Class<? extends AConfigItemModifiedEvent> eventClass : e.getValue()) {
				try {
					// Each event subclass needs a no-argument constructor; a class without one
					// makes newInstance fail, which is logged like any other failure.
					AConfigItemModifiedEvent event = eventClass.getDeclaredConstructor().newInstance();
					event.setSource(this);
					e.getKey().handleEvent(event);
				} catch (Throwable t) {
					log.log(Level.WARNING, "Unable to send " + eventClass.getName() + " to " + e.getKey() + ", " + t, t);
				}
			}
		}
	}
}
