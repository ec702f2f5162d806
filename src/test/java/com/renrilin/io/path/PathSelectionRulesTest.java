/*
 * Checks path selection over a PathSet. The deepest entry containing a path decides whether it is
 * selected, and the three pattern lists exclude matches. As the assertions show, the first two
 * always apply, and the third applies only when isExcluded is asked for a hosted destination. The
 * second test checks SecurePathSet, which also accepts folders leading to a selected entry.
 */
package com.renrilin.io.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.renrilin.utils.PatternList;

public class PathSelectionRulesTest {

	/**
	 * setSelected returns the Path, so the helper can build and flag it in one expression.
	 */
	private static Path dir(String path, boolean selected) {
		return new Path(path, true).setSelected(selected);
	}

	@Test
	public void nearestEntryDecidesAndPatternsExclude() {
		PathSet pathSet = new PathSet();
		pathSet.addPath(dir("/home/joe", true));
		pathSet.addPath(dir("/home/joe/tmp", false));
		pathSet.addPath(dir("/home/joe/tmp/keep", true));
		pathSet.addPath(dir("/srv/data", true));
		PathSelectionRules rules = new PathSelectionRules(pathSet, new PatternList(".*\\.iso"), new PatternList(".*/\\.cache/.*"),
				new PatternList(".*\\.vmdk"));

		assertTrue(rules.isSelected(new Path("/home/joe/docs/a.txt", false)));
		// The deselected /home/joe/tmp overrides /home/joe, and /home/joe/tmp/keep selects again
		// below it.
		assertFalse(rules.isSelected(new Path("/home/joe/tmp/b.txt", false)));
		assertTrue(rules.isSelected(new Path("/home/joe/tmp/keep/c.txt", false)));
		assertFalse("outside every entry", rules.isSelected(new Path("/etc/passwd", false)));
		assertFalse("user pattern", rules.isSelected(new Path("/home/joe/linux.iso", false)));
		assertFalse("system pattern", rules.isSelected(new Path("/home/joe/.cache/x", false)));
		// isWithinPathSet ignores the patterns, so an excluded .iso is still inside the set.
		assertTrue(rules.isWithinPathSet(new Path("/home/joe/linux.iso", false)));

		Path disk = new Path("/srv/data/vm.vmdk", false);
		assertFalse(rules.isExcluded(disk, false));
		// The third pattern list excludes the disk image only when the second argument is true.
		assertTrue("host pattern applies to hosted destinations", rules.isExcluded(disk, true));

		// Only the top-level selected entries, in the order added; the nested keep entry is not
		// listed.
		assertEquals(Arrays.asList(dir("/home/joe", true), dir("/srv/data", true)), rules.getTopLevelSelectedPaths());
	}

	@Test
	public void aDirectoryLeadingToASelectedPathIsKeptByTheSecurePathSet() {
		SecurePathSet secure = new SecurePathSet();
		secure.addPath(dir("/Ab/Cd", true));
		// A folder above a selected entry, given with a trailing slash as a folder, counts as a
		// parent.
		assertTrue(secure.isSelectedOrParent("/Ab/", true));
		assertTrue(secure.isSelectedOrParent("/Ab/Cd/e.txt", false));
		// Matching is case-sensitive, so "/ab/" does not lead to "/Ab/Cd".
		assertFalse("case counts in the secure set", secure.isSelectedOrParent("/ab/", true));
		assertFalse(secure.isSelectedOrParent("/Ab/Other/", true));
	}
}
