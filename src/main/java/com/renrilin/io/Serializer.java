/*
 * Java serialization round trips through in-memory byte arrays. The objects must be Serializable.
 */
package com.renrilin.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization to and from byte arrays.
 */
public class Serializer {

	public static byte[] serialize(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		// The bytes are taken only after try-with-resources closes the stream, which flushes its
		// buffered data into the array.
		return bytes.toByteArray();
	}

	public static Object unserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		}
	}

	/**
	 * A deep copy of the object, made by serializing and reading it back.
	 */
	public static Object copy(Object object) throws IOException, ClassNotFoundException {
		// Nothing is shared with the original, so later changes to either object do not show in
		// the other.
		return unserialize(serialize(object));
	}
}
