/*
 * Works on a database directory given by path; openDB hands back an IDB, which the caller must
 * close.
 */
package com.renrilin.archive;

import java.io.File;
import java.io.IOException;

/**
 * Opens, destroys and repairs the databases of one kind (one set of options).
 */
public interface IDBFactory {

	IDB openDB(File path) throws IOException;

	void destroyDB(File path) throws IOException;

	void repairDB(File path) throws IOException;
}
