/*
 * Holds an array of values by reference, without copying it in either direction.
 */
package com.renrilin.messaging.message;

/**
 * A message whose content is an array of values, each read back by its index.
 */
public abstract class ObjectArrayMessage extends Message {

	private static final long serialVersionUID = 1L;

	private Object[] objects;

	public ObjectArrayMessage() {
	}

	public ObjectArrayMessage(Object[] objects) {
		this.objects = objects;
	}

	public Object get(int index) {
		// Throws NullPointerException if no array was set, and ArrayIndexOutOfBoundsException for
		// an index outside the array.
		return objects[index];
	}

	public Object[] getObjectArray() {
		return objects;
	}

	public void setObject(Object[] objects) {
		this.objects = objects;
	}
}
