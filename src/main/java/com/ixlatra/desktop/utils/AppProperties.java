/*
 * Layers a program's settings in three levels. The defaults table handed to Properties holds what
 * loadDefaults sets; the file's entries and then the matching arguments go into the table itself,
 * so each level overrides the one before it on lookup. log prints the merged view, while store
 * writes only the table itself.
 */
package com.ixlatra.desktop.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A program's stored settings under one name (e.g. "ui"): the defaults the subclass sets, then the file
 * conf/&lt;name&gt;.properties (or the file the arguments name under "&lt;name&gt;.file"), then the arguments whose keys
 * start with "&lt;name&gt;." (e.g. -Dui.servicePort=4243). store() writes the settings back to the file.
 */
public abstract class AppProperties extends Properties {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(AppProperties.class.getName());

	private final File file;

	protected AppProperties(Properties argProps) {
		super(new Properties());
		// This runs from the superclass constructor, before a subclass's own fields are set, so
		// loadDefaults and getDefaultName can rely only on constants.
		loadDefaults();
		final String prefix = getDefaultName() + ".";
		// Without a file argument the path is relative and is resolved against the working folder.
		file = new File(argProps.getProperty(prefix + "file", "conf" + File.separator + getDefaultName() + ".properties"));
		// A missing file is not an error. A file that cannot be read is logged, and the arguments
		// below still apply.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				load(in);
			} catch (IOException e) {
				log.log(Level.WARNING, "Unable to read " + file + ", " + e, e);
			}
		}
		for (Map.Entry<Object, Object> e : argProps.entrySet()) {
			final String key = String.valueOf(e.getKey());
			// The file argument only chooses the file; it is not copied in as a setting named
			// "file".
			if (key.startsWith(prefix) && !key.equals(prefix + "file")) {
				setProperty(key.substring(prefix.length()), String.valueOf(e.getValue()));
			}
		}
	}

	/** The name of these settings, the prefix of their arguments and the name of their file. */
	protected abstract String getDefaultName();

	/** The program's name, written at the top of the file. */
	protected abstract String getAppName();

	/** Sets the defaults (setDefault) that the file and the arguments override. */
	protected abstract void loadDefaults();

	protected void setDefault(String key, String value) {
		defaults.setProperty(key, value);
	}

	/**
	 * Logs every setting (with the defaults), by name.
	 */
	public synchronized void log() {
		final StringBuilder sb = new StringBuilder(getAppName() + " " + getDefaultName() + " (" + file + "):");
		// The TreeSet sorts the names. stringPropertyNames includes the defaults but only entries
		// whose keys and values are Strings.
		for (String name : new java.util.TreeSet<String>(stringPropertyNames())) {
			sb.append("\n  ").append(name).append('=').append(getProperty(name));
		}
		log.info(sb.toString());
	}

	/** Writes the settings (not the defaults) to the file. */
	public synchronized void store() {
		final File dir = file.getAbsoluteFile().getParentFile();
		// When the folder cannot be made, the file is left as it was and nothing is written.
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			log.warning("Unable to make the folder " + dir);
			return;
		}
		try (OutputStream out = new FileOutputStream(file)) {
			store(out, getAppName() + " " + getDefaultName());
		} catch (IOException e) {
			log.log(Level.WARNING, "Unable to write " + file + ", " + e, e);
		}
	}
}
