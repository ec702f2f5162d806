/*
 * An instance wraps one Properties object as given. All typed getters go through getOptional,
 * which trims the value and treats blank as missing. Required getters turn a missing entry into
 * DebugRuntimeException, and numeric getters let NumberFormatException escape for text that is not
 * a number. The static load fills any Properties, and the instance forms pass the wrapped one.
 * setDateFromTime keeps a time as a formatted date, and getTimeFromDate reads it back with the
 * same pattern.
 */
package com.renrilin.utils;

import com.renrilin.exception.DebugRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Typed reading and writing of the entries of a Properties object, and loading and saving them
 * from and to a file. Changes go straight to the wrapped Properties.
 */
public class PropertiesUtil {

	private static final Logger log = Logger.getLogger(PropertiesUtil.class.getName());

	/** how getTimeFromDate and setDateFromTime keep a time */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	private final Properties properties;

	public PropertiesUtil() {
		this(new Properties());
	}

	public PropertiesUtil(Properties properties) {
		// Kept by reference, so changes made here show in the caller's Properties, and changes
		// made there show here.
		this.properties = properties;
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * Loads the entries of the file into props.
	 * 
	 * @param required when true, a file that cannot be read throws DebugRuntimeException; else it is
	 *            logged and props stays as it was
	 */
	public static void load(File file, Properties props, boolean required) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// A missing file arrives here as FileNotFoundException, which is an IOException, so it
			// follows the required rule as well.
			props.load(in);
		} catch (IOException e) {
			if (required) {
				throw new DebugRuntimeException("Unable to load properties, file=" + file + ", " + e, e);
			}
			// Logged at FINE, so a missing optional file leaves no trace at the default INFO
			// level.
			log.log(Level.FINE, "Properties not loaded, file=" + file + ", " + e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing was written
				}
			}
		}
	}

	public void load(File file, boolean required) {
		load(file, properties, required);
	}

	public void load(String filename, boolean required) {
		load(new File(filename), properties, required);
	}

	/**
	 * Saves the entries to the file.
	 * 
	 * @param sorted write the entries in the order of their names
	 * @param comment the comment at the top of the file, or null for none
	 * @throws DebugRuntimeException when the file cannot be written
	 */
	public void save(String filename, boolean sorted, String comment) {
		Properties toSave = properties;
		if (sorted) {
			// The sorted copy is a Properties whose entrySet returns a TreeSet ordered by the key
			// text, e.g. "a.y" before "b.x"; the wrapped Properties itself is not reordered.
			toSave = new Properties() {
				private static final long serialVersionUID = 1L;

				@Override
				public Set<Map.Entry<Object, Object>> entrySet() {
					Set<Map.Entry<Object, Object>> entries = new TreeSet<Map.Entry<Object, Object>>(
							(a, b) -> String.valueOf(a.getKey()).compareTo(String.valueOf(b.getKey())));
					entries.addAll(super.entrySet());
					return entries;
				}
			};
			// putAll fills the copy so its entrySet holds every entry; later changes to the
			// wrapped Properties do not reach this copy.
			toSave.putAll(properties);
		}
		// try-with-resources closes the stream even when store fails; any IOException becomes
		// DebugRuntimeException.
		try (OutputStream out = new FileOutputStream(filename)) {
			toSave.store(out, comment);
		} catch (IOException e) {
			throw new DebugRuntimeException("Unable to save properties, file=" + filename + ", " + e, e);
		}
	}

	/**
	 * Replaces the entries with those of another Properties.
	 */
	public void setFromAnother(Properties other) {
		// Cleared first, so entries that are missing from other are dropped rather than kept.
		properties.clear();
		properties.putAll(other);
	}

	public int size() {
		return properties.size();
	}

	public boolean containsKey(String name) {
		return properties.containsKey(name);
	}

	public String getProperty(String name) {
		return properties.getProperty(name);
	}

	public void setProperty(String name, String value) {
		properties.setProperty(name, value);
	}

	public void removeProperty(String name) {
		properties.remove(name);
	}

	/**
	 * @return the trimmed value, or null when the entry is missing or blank
	 */
	public String getOptional(String name) {
		String value = properties.getProperty(name);
		// e.g. " 42 " comes back as "42".
		return LangUtils.hasValue(value) ? value.trim() : null;
	}

	/**
	 * @return the bytes of a hex entry (see ByteArray.asHex), or null when the entry is missing or blank
	 */
	public byte[] getOptionalByteArray(String name) {
		String value = getOptional(name);
		return value != null ? ByteArray.fromHex(value) : null;
	}

	/**
	 * @throws DebugRuntimeException when the entry is missing or blank
	 */
	public String getRequired(String name) {
		String value = getOptional(name);
		if (value == null) {
			throw new DebugRuntimeException("Missing required property " + name, name);
		}
		return value;
	}

	public long getRequiredLong(String name) {
		// Long.parseLong throws NumberFormatException for text such as "12abc", so a value that is
		// set but bad fails instead of being ignored.
		return Long.parseLong(getRequired(name));
	}

	public int getOptionalInt(String name, int defaultValue) {
		String value = getOptional(name);
		// A present value that is not a number throws NumberFormatException; only a missing or
		// blank entry gives defaultValue.
		return value != null ? Integer.parseInt(value) : defaultValue;
	}

	public Long getOptionalLong(String name) {
		String value = getOptional(name);
		// null stands for a missing or blank entry.
		return value != null ? Long.valueOf(value) : null;
	}

	public long getOptionalLong(String name, long defaultValue) {
		Long value = getOptionalLong(name);
		// Unboxed only when present, so a missing entry never causes a NullPointerException.
		return value != null ? value : defaultValue;
	}

	/** Only "true", in any letter case, gives true once the entry is set. */
	public boolean getOptionalBoolean(String name, boolean defaultValue) {
		String value = getOptional(name);
		return value != null ? Boolean.parseBoolean(value) : defaultValue;
	}

	/**
	 * Reads a time kept as a date by setDateFromTime.
	 * 
	 * @return the time in milliseconds, or defaultValue when the entry is missing or no such date
	 */
	public long getTimeFromDate(String name, long defaultValue) {
		String value = getOptional(name);
		if (value == null) {
			return defaultValue;
		}
		try {
			// A new SimpleDateFormat is made on each call because that class is not thread-safe;
			// parse reads from the start of the text and may ignore characters left after a
			// complete date.
			return new SimpleDateFormat(DATE_FORMAT).parse(value).getTime();
		} catch (ParseException e) {
			log.warning("Not a date, " + name + "=" + value);
			return defaultValue;
		}
	}

	/**
	 * Keeps the time as a readable date, e.g. 2024-05-01T13:45:10.123+0200.
	 */
	public void setDateFromTime(String name, long time) {
		// Time.getTimeString is given the same DATE_FORMAT that getTimeFromDate parses with, so
		// the two stay in step.
		properties.setProperty(name, Time.getTimeString(new Date(time), DATE_FORMAT));
	}
}
