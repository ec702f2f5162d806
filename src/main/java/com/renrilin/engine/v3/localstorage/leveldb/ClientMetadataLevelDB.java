/*
 * Names the client's own metadata LevelDB; the constructor passes the path and read-only flag
 * straight to MetadataLevelDB and adds nothing.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.MetadataLevelDB;

import java.io.File;

/**
 * The LevelDB file of the client's own v3 metadata (the engine's local storage and the forensics store): the
 * metadata store of an archive, kept on this computer.
 */
public class ClientMetadataLevelDB extends MetadataLevelDB {

	public ClientMetadataLevelDB(File path, boolean readOnly) {
		super(path, readOnly);
	}
}
