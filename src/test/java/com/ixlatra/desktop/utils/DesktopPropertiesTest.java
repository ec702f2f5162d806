/*
 * Builds DesktopProperties three times over the same arguments, whose ui.file points to a
 * conf/ui.properties that does not yet exist in a temporary folder. Values set through the first
 * instance must be read back by the second, which also takes ui.servicePort from the arguments and
 * ignores the other.* key. A locale set to null on the second must be absent from the third.
 */
package com.ixlatra.desktop.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The desktop's ui settings: the settings file, then the ui.* arguments; a saved setting is in the
 * file for the next start, a removed one is gone.
 */
public class DesktopPropertiesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void settingsComeFromTheFileAndArgumentsAndAreStored() {
		Properties args = new Properties();
		args.setProperty("ui.file", new File(tmp.getRoot(), "conf/ui.properties").getPath());
		DesktopProperties first = new DesktopProperties(args);
		// With no file and no port argument, the service port is 4243.
		assertEquals(4243, first.getServicePort());
		first.setLocale("fr");
		first.setTreeBatchSize(500);

		args.setProperty("ui.servicePort", "4300");
		// A key without the ui. prefix must not change the port, which stays at the 4300 given
		// above.
		args.setProperty("other.servicePort", "1");
		DesktopProperties second = new DesktopProperties(args);
		assertEquals("fr", second.getLocale());
		assertEquals(500, second.getTreeBatchSize());
		assertEquals(4300, second.getServicePort());
		second.setLocale(null);
		assertNull(new DesktopProperties(args).getLocale());
	}
}
