/*
 * setValue compares the new value with the old one under the lock and notifies outside it;
 * equality and the hash use the value alone.
 */
package com.renrilin.config;

import com.renrilin.utils.LangUtils;

import java.util.Objects;

/**
 * One config value. While the item is locked, setValue() leaves the value as it is. Setting a
 * different value notifies the listeners.
 */
public class ConfigItem<T> extends AConfigItem {

	private static final long serialVersionUID = -4405460826779289553L;

	private T value;

	public ConfigItem() {
	}

	public ConfigItem(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public ConfigItem<T> setValue(T value) {
		// A locked item returns at once, with no comparison and no notification.
		if (isLocked()) {
			return this;
		}
		boolean modified;
		synchronized (this) {
			modified = !Objects.equals(this.value, value);
			this.value = value;
		}
		if (modified) {
			notifyModified();
		}
		return this;
	}

	/**
	 * @return true when there is a value, and for text when it is not blank
	 */
	public boolean hasValue() {
		T v = value;
		// Text is judged by LangUtils.hasValue, anything else only by being non-null.
		return v instanceof String ? LangUtils.hasValue((String) v) : v != null;
	}

	@Override
	public boolean equals(Object o) {
		// The locked and publish flags play no part, and a subclass never equals a plain
		// ConfigItem.
		return o != null && o.getClass() == getClass() && Objects.equals(value, ((ConfigItem<?>) o).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
