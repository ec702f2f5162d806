/*
 * Holds one value of any type by reference, which can be set after construction; the no-argument
 * constructor leaves it null.
 */
package com.renrilin.messaging.message;

/**
 * A message whose content is one value.
 */
public abstract class ObjectMessage extends Message {

	private static final long serialVersionUID = 1L;

	private Object object;

	public ObjectMessage() {
	}

	public ObjectMessage(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}
}
