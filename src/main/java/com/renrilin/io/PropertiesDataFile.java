package com.renrilin.io;

import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PropertiesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A wrapper around java.util.Properties that implements all the IDataFile interface basics so a properties file can be
 * easily used the same way as other data files.
 */
public class PropertiesDataFile extends Properties implements IDataFile {
	/**
	 * Properties is Serializable; keeping this value fixed keeps serialized instances compatible.
	 */
	private static final long serialVersionUID = 1214743968399215786L;

	private static final Logger log = Logger.getLogger(PropertiesDataFile.class.getName());

	/** the properties file being wrapped */
	private final File propertiesFile;

	/** Handy extensions to the properties class */
	protected final PropertiesUtil utils;

	/**
	 * Get a properties file, loading its properties right away.
	 * 
	 * @param propertiesFile the file to load the properties from
	 * @param required passed on to PropertiesUtil.load()
	 */
	public PropertiesDataFile (File propertiesFile, boolean required) {
		this.propertiesFile = propertiesFile;
		// Entries are loaded before utils is built, so the helper sees them from the start.
		PropertiesUtil.load(this.propertiesFile, this, required);
		utils = new PropertiesUtil(this);
	}

	/** Properties class is always open. This is a noop. */
	@Override
	public IDataFile open () throws FileNotFoundException, FileLockException, IOException {
		return this;
	}

	/** Properties class is always open, therefore no lock can be applied. */
	@Override
	public boolean isLocked () {
		return false;
	}

	/** Properties class is always open. This is a noop. */
	@Override
	public void close () {
	}

	/** Properties class is always open. This is a noop. */
	@Override
	public final void checkOpen () throws DataFileClosedException {
	}

	/** Delete this properties file. */
	@Override
	public boolean delete () {
		// Only the file is removed; entries stay in memory and a later store() writes them again.
		return propertiesFile.delete();
	}

	/**
	 * This is overridden from Properties to make sure any changes to the container are saved immediately to persist the
	 * changes.
	 */
	@Override
	public synchronized void clear () {
		super.clear();
		// Persists at once, so the file on disk is overwritten with an empty set.
		store();
	}

	/**
	 * Remove every entry whose key starts with the prefix (in memory; store() persists it).
	 */
	public synchronized void clearAllStartingWith (String prefix) {
		keySet().removeIf(key -> key.toString().startsWith(prefix));
	}

	/** Properties class is always open. */
	public boolean isOpen () {
		return true;
	}

	/** See File#exists() */
	public boolean exists () {
		return propertiesFile.exists();
	}

	/** See File#length() */
	public long length () {
		return propertiesFile.length();
	}

	/** See File#canWrite() */
	public boolean canWrite () {
		return propertiesFile.canWrite();
	}

	/** Get the file used as the persistent repository of the properties */
	public File getPath () {
		return propertiesFile;
	}

	/**
	 * Store the current state of the properties to the file
	 */
	public void store () {
		OutputStream out = null;
		File tmp = null;
		try {
			// The properties are written to a temporary file beside the target and then moved into place,
			// so a failed store leaves the previous file intact. The error is only logged and never reaches the caller.
			tmp = File.createTempFile("properties", ".tmp", propertiesFile.getAbsoluteFile().getParentFile());
			out = new FileOutputStream(tmp);
			this.store(out, null);
			out.close();
			out = null;
			Files.move(tmp.toPath(), propertiesFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			tmp = null;
		} catch (IOException e) {
			log.log(Level.WARNING, "Unable to save properties " + this + ", " + e, e);
		} finally {
			IOUtil.close(out);
			if (tmp != null) {
				tmp.delete();
			}
		}
	}

	/** Overridden to be useful in logs */
	@Override
	public String toString () {
		StringBuilder sb = new StringBuilder();
		sb.append(LangUtils.getClassShortName(getClass())).append("[ ");
		sb.append(propertiesFile);
		// Properties.toString() lists every entry, so log lines grow with the file.
		sb.append("; ").append(super.toString());
		sb.append("]");
		return sb.toString();
	}
}
