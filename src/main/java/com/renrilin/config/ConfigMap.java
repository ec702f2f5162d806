/*
 * Every read and write of the entry map holds this object's lock, and notifyModified runs only
 * after the lock is released. The XML methods change entries silently, so a reader can apply many
 * changes and then call notifyUpdateFromXml once. getKeyType and getValueType read the type
 * arguments that a subclass fixed.
 */
package com.renrilin.config;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Config components kept by their ids, in the order they were added. Adding, removing and clearing
 * notify the listeners; the changes read from XML notify once, through notifyUpdateFromXml().
 * <p>
 * The key and value types are those a subclass gives, e.g. ConfigMap&lt;Long, BackupSetConfig&gt;.
 */
public class ConfigMap<K, V extends AConfigMapComponent<K>> extends AConfigItem {

	private static final long serialVersionUID = 5046931934402290081L;

	private final Map<K, V> entries = new LinkedHashMap<K, V>();
	/**
	 * Only stored and read here; clear() does not set it.
	 */
	private boolean cleared;

	public synchronized V get(K id) {
		return entries.get(id);
	}

	public synchronized boolean containsKey(K id) {
		return entries.containsKey(id);
	}

	public synchronized boolean isEmpty() {
		return entries.isEmpty();
	}

	public synchronized int size() {
		return entries.size();
	}

	/** a copy, in the order the entries were added */
	public synchronized List<V> values() {
		return new ArrayList<V>(entries.values());
	}

	/** a copy, in the order the entries were added */
	public synchronized List<K> keySet() {
		return new ArrayList<K>(entries.keySet());
	}

	/**
	 * Adds the entry under its id unless one is there already.
	 * 
	 * @return true when it was added
	 */
	public boolean add(V v) {
		boolean added = addEntry(v);
		if (added) {
			notifyModified();
		}
		return added;
	}

	protected synchronized boolean addEntry(V v) {
		// A duplicate id leaves the present entry in place and returns false, so add never
		// overwrites; replace does.
		if (entries.containsKey(v.getId())) {
			return false;
		}
		entries.put(v.getId(), v);
		return true;
	}

	/**
	 * @return true when there was an entry with the id
	 */
	public boolean remove(K id) {
		boolean removed;
		synchronized (this) {
			removed = entries.remove(id) != null;
		}
		if (removed) {
			notifyModified();
		}
		return removed;
	}

	/**
	 * Removes the entry under the value's id.
	 * 
	 * @return true when there was an entry with the id
	 */
	public boolean remove(V v) {
		return remove(v.getId());
	}

	/**
	 * Adds the entry, replacing the one under its id.
	 */
	public void replace(V v) {
		synchronized (this) {
			// replace notifies even when the entry put in equals the old one.
			entries.put(v.getId(), v);
		}
		notifyModified();
	}

	/** the entries as config components, a copy in the order they were added */
	public synchronized List<IConfigComponent> list() {
		return new ArrayList<IConfigComponent>(entries.values());
	}

	public void clear() {
		boolean modified;
		synchronized (this) {
			// Clearing an empty map sends no event.
			modified = !entries.isEmpty();
			entries.clear();
		}
		if (modified) {
			notifyModified();
		}
	}

	public synchronized boolean isCleared() {
		return cleared;
	}

	public synchronized void setCleared(boolean cleared) {
		this.cleared = cleared;
	}

	/** Adds an entry read from XML, without notifying. */
	public boolean addFromXml(V v) {
		return addEntry(v);
	}

	/** Removes an entry missing from XML, without notifying. */
	public synchronized boolean removeFromXml(K id) {
		return entries.remove(id) != null;
	}

	/** Notifies the listeners once of the changes read from XML. */
	public void notifyUpdateFromXml() {
		notifyModified();
	}

	public Class<?> getKeyType() {
		return getTypeArgument(0);
	}

	public Class<?> getValueType() {
		return getTypeArgument(1);
	}

	private Class<?> getTypeArgument(int index) {
		// Walks up from the runtime class until it reaches the direct subclass of ConfigMap.
		// Example: class SetMap extends ConfigMap<Long, SetConfig> gives Long for index 0. A plain
		// new ConfigMap<>() never enters the loop and gives null, as does an argument that is a
		// type variable or itself generic.
		for (Class<?> c = getClass(); c != ConfigMap.class; c = c.getSuperclass()) {
			Type type = c.getGenericSuperclass();
			if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == ConfigMap.class) {
				Type arg = ((ParameterizedType) type).getActualTypeArguments()[index];
				return arg instanceof Class ? (Class<?>) arg : null;
			}
		}
		return null;
	}

	/** Equal to a map of the same class with equal entries in the same order. */
	@Override
	public boolean equals(Object o) {
		// Each side's values() is a copy taken under that map's own lock, so the two maps are
		// never locked together.
		return o != null && o.getClass() == getClass() && values().equals(((ConfigMap<?, ?>) o).values());
	}

	@Override
	public int hashCode() {
		// Consistent with equals: the hash of the ordered value list.
		return values().hashCode();
	}

	@Override
	public synchronized String toString() {
		return entries.values().toString();
	}
}
