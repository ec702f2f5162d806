/*
 * AConfigItem.notifyModified builds each event object fresh and sets its source through the
 * package-private setter before delivery.
 */
package com.renrilin.config;

import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

/**
 * The base of the events a config item sends to its listeners when it is modified. A listener
 * registers for a subclass, which the item creates with its constructor without arguments; the
 * source is the modified item.
 */
public abstract class AConfigItemModifiedEvent implements IEvent {

	private Object source;

	void setSource(Object source) {
		this.source = source;
	}

	public String getName() {
		// The short class name, so each subclass names itself.
		return LangUtils.getClassShortName(getClass());
	}

	public Object getSource() {
		return source;
	}

	@Override
	public String toString() {
		return getName() + "[source=" + source + "]";
	}
}
