/*
 * Builds a patches folder holding Windows jars at an older release, at the current version and one
 * version ahead, plus a non-jar file, then runs PatchListBuilder.init. The full list holds only
 * the older and current jars, in ascending order. Each entry's URL joins the base URL with the
 * file's path, and its size is the file's byte length. A range counts versions after its start up
 * to and including its end. Other systems get empty folders, and getVersionNumber reads the number
 * before the first dot, or 0.
 */
package com.ixlatra.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2.PatchFile;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatchListBuilderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsThePatchesBetweenTwoVersionsUpToTheCurrentOne() throws Exception {
        File base = folder.newFolder("patches");
        File win = new File(base, "win/upgrade");
        assertTrue(win.mkdirs());
        long current = CPVersion.getVersion();
        long older = CPVersion.Release.V303;
        Files.write(new File(win, older + ".jar").toPath(), new byte[] { 1 });
        Files.write(new File(win, current + ".jar").toPath(), new byte[] { 1, 2 });
        // This jar is one version past the current one, so every list must leave it out.
        Files.write(new File(win, (current + 1) + ".jar").toPath(), new byte[] { 3 });
        Files.write(new File(win, "readme.txt").toPath(), new byte[] { 4 });

        PatchListBuilder builder = new PatchListBuilder(base, "http://patches");
        builder.init();

        List<?> all = builder.getPatchFiles(PatchListBuilder.PatchOsCode.WINDOWS, 0, Long.MAX_VALUE);
        assertEquals(2, all.size());
        assertEquals(older, ((PatchFile) all.get(0)).getVersion());
        PatchFile newest = (PatchFile) all.get(1);
        assertEquals(current, newest.getVersion());
        assertEquals("http://patches/win/upgrade/" + current + ".jar", newest.getUrl());
        assertEquals(2, newest.getSize());
        // Here older is excluded and current included, giving one entry.
        assertEquals(1, builder.getPatchFiles(PatchListBuilder.PatchOsCode.WINDOWS, older, current).size());
        // the other systems' folders are made, empty
        assertTrue(new File(base, "mac/upgrade").isDirectory());
        assertEquals(0, builder.getPatchFiles(PatchListBuilder.PatchOsCode.LINUX, 0, current).size());

        assertEquals(1250, PatchListBuilder.getVersionNumber("1250.1.jar"));
        assertEquals(0, PatchListBuilder.getVersionNumber("patch.jar"));
    }
}
