/*
 * Holds only the DumpLevel choice; the private constructor keeps the class from being
 * instantiated.
 */
package com.renrilin.archive;

/**
 * The archive's files; holds how much of an archive file a dump writes out.
 */
public final class Archive42File {

	/** METADATA: the entries only; BLOCK_REFERENCES: also the blocks each entry refers to. */
	public enum DumpLevel {
		METADATA, BLOCK_REFERENCES
	}

	private Archive42File() {
	}
}
