/*
 * Round-trips PropertiesDataFile through one file: an instance made with false sets values and
 * stores them, and new instances made with true see what is on disk.
 */
package com.renrilin.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesDataFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savesAndLoadsAndClearSavesAnEmptyFile() throws Exception {
		File file = new File(tmp.getRoot(), "archive.properties");
		PropertiesDataFile props = new PropertiesDataFile(file, false);
		props.setProperty("lastBackup", "1364274000353");
		props.setProperty("guid", "560623137105521305");
		props.store();

		PropertiesDataFile loaded = new PropertiesDataFile(file, true);
		assertEquals("1364274000353", loaded.getProperty("lastBackup"));
		assertEquals("560623137105521305", loaded.getProperty("guid"));

		// clear needs no store call: a new instance reading the file right after finds it empty.
		loaded.clear();
		assertTrue(new PropertiesDataFile(file, true).isEmpty());
	}
}
