/*
 * Checks how a TargetManifestManager counts its users. openManifest hands every caller the same
 * TargetManifest, and each open must be matched by closeManifest before closeFilesIfUnused will
 * close the data files. release closes them outright. A manifest folder whose parent is missing
 * makes openManifest return null.
 */
package com.renrilin.backup.manifest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renrilin.backup.manifest.target.TargetManifest;
import com.renrilin.backup.manifest.target.TargetManifestManager;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The manifest manager of an archive hands out its manifest to each user and keeps the files open while one of them
 * holds it; an archive whose folder stands on no existing parent gives none.
 */
public class ManifestManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TargetManifestManager manager(File dir) {
        // The second argument is an empty callback.
        return new TargetManifestManager(new ManifestConfiguration(dir.getPath(), 42, 7, false, false, 1 << 20), () -> {
        });
    }

    @Test
    public void theFilesStayOpenWhileAUserHoldsTheManifest() {
        final TargetManifestManager mgr = manager(new File(tmp.getRoot(), "42"));
        final TargetManifest first = mgr.openManifest();
        final TargetManifest second = mgr.openManifest();
        assertNotNull(first);
        assertSame(first, second);
        assertTrue(mgr.getDataFiles().isOpen());

        // One close leaves one holder, so closeFilesIfUnused keeps the files open; only after the
        // second close does it shut them.
        mgr.closeManifest(first);
        mgr.closeFilesIfUnused();
        assertTrue(mgr.getDataFiles().isOpen());
        mgr.closeManifest(second);
        mgr.closeFilesIfUnused();
        assertFalse(mgr.getDataFiles().isOpen());

        // the next user opens them again
        final TargetManifest again = mgr.openManifest();
        assertNotNull(again);
        assertTrue(mgr.getDataFiles().isOpen());
        mgr.closeManifest(again);
        mgr.release();
        assertFalse(mgr.getDataFiles().isOpen());
    }

    @Test
    public void anArchiveWithoutItsParentFolderHasNoManifest() {
        // The missing parent folder is not created, so openManifest returns null.
        assertNull(manager(new File(tmp.getRoot(), "gone/42")).openManifest());
    }
}
