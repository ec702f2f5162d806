package com.renrilin.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Writes the fields of an object without its class description, so the reader must already hold an object of the same
 * class to fill. The instance fields that are neither static nor transient are written, those of the top superclass
 * first and, within a class, by name; primitives as such and other values as serialized objects.
 */
public class TinySerializer {

	public static byte[] toByteArray(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			for (Field field : getFields(object.getClass())) {
				write(out, field, object);
			}
		} catch (IllegalAccessException e) {
			throw new IOException("Unable to read the fields of " + object.getClass().getName() + ", e=" + e, e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Fill the fields of the object from bytes that toByteArray wrote for an object of the same class.
	 */
	public static void fromByteArray(Object object, byte[] bytes) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			in.setObjectInputFilter(CompressUtility.OBJECT_CLASSES);
			for (Field field : getFields(object.getClass())) {
				read(in, field, object);
			}
		} catch (IllegalAccessException e) {
			throw new IOException("Unable to set the fields of " + object.getClass().getName() + ", e=" + e, e);
		}
	}

	private static List<Field> getFields(Class<?> type) {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			classes.add(0, c);
		}
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c : classes) {
			Field[] declared = c.getDeclaredFields();
			Arrays.sort(declared, Comparator.comparing(Field::getName));
			for (Field field : declared) {
				int modifiers = field.getModifiers();
				if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}

	private static void write(ObjectOutputStream out, Field field, Object object) throws IOException, IllegalAccessException {
		Class<?> type = field.getType();
		if (type == int.class) {
			out.writeInt(field.getInt(object));
		} else if (type == long.class) {
			out.writeLong(field.getLong(object));
		} else if (type == boolean.class) {
			out.writeBoolean(field.getBoolean(object));
		} else if (type == byte.class) {
			out.writeByte(field.getByte(object));
		} else if (type == short.class) {
			out.writeShort(field.getShort(object));
		} else if (type == char.class) {
			out.writeChar(field.getChar(object));
		} else if (type == float.class) {
			out.writeFloat(field.getFloat(object));
		} else if (type == double.class) {
			out.writeDouble(field.getDouble(object));
		} else {
			out.writeObject(field.get(object));
		}
	}

	private static void read(ObjectInputStream in, Field field, Object object) throws IOException, IllegalAccessException,
			ClassNotFoundException {
		Class<?> type = field.getType();
		if (type == int.class) {
			field.setInt(object, in.readInt());
		} else if (type == long.class) {
			field.setLong(object, in.readLong());
		} else if (type == boolean.class) {
			field.setBoolean(object, in.readBoolean());
		} else if (type == byte.class) {
			field.setByte(object, in.readByte());
		} else if (type == short.class) {
			field.setShort(object, in.readShort());
		} else if (type == char.class) {
			field.setChar(object, in.readChar());
		} else if (type == float.class) {
			field.setFloat(object, in.readFloat());
		} else if (type == double.class) {
			field.setDouble(object, in.readDouble());
		} else {
			field.set(object, in.readObject());
		}
	}
}
