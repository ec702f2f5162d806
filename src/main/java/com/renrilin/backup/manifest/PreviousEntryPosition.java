/*
 * Adapts a manifest entry iterator to the position interface, so each get reports whatever
 * previous position the iterator holds at that moment.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.file.FileManifestEntry;
import com.renrilin.backup.manifest.file.FileManifestEntryIterator;
import com.renrilin.io.IOIterator;

import java.util.Optional;

public class PreviousEntryPosition implements IPosition
{
    private FileManifestEntryIterator iter;
    public PreviousEntryPosition(IOIterator<FileManifestEntry> iter)
    {
        // The cast requires a FileManifestEntryIterator; passing any other IOIterator type throws
        // ClassCastException here.
        this.iter = (FileManifestEntryIterator)iter;
    }

    @Override
    public Optional<Long> get()
    {
        return iter.getPreviousPosition();
    }
}
