/*
 * Declares the lifecycle of one local store: open may fail on a missing file, a held lock or IO,
 * and dump writes its contents to a directory at a chosen level.
 */
package com.renrilin.engine.v3.localstorage;

import com.renrilin.archive.Archive42File;
import com.renrilin.io.FileLockException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A local store of the v3 engine (a LevelDB file): opened at start, closed at stop, dumped as CSV files.
 */
public interface ILocalStorage {

	void open() throws FileNotFoundException, FileLockException, IOException;

	void close();

	void dump(File dumpDir, Archive42File.DumpLevel dumpLevel) throws IOException;
}
