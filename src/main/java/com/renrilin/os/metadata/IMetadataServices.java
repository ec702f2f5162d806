/*
 * Front for the local platform's handler plus the byte form of metadata. Stored bytes begin with
 * the id that buildMetadata uses to pick the class to rebuild.
 */
package com.renrilin.os.metadata;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The metadata of files through the handler of the local platform, and its conversion to and from bytes (the
 * metadata's id followed by its fields).
 */
public interface IMetadataServices {

	public IMetadataHandler getHandler();

	/**
	 * The metadata of the file, or null when it has none or it cannot be read.
	 */
	public AMetadata getMetadata(File sourceFile);

	/**
	 * Unlike getMetadata, these declare IOException, so a read failure can reach the caller
	 * instead of becoming null.
	 */
	public byte[] getMetadataBytes(File sourceFile) throws IOException;

	public byte[] getMetadataCompareBytes(File sourceFile) throws IOException;

	public byte[] flattenMetadata(AMetadata metadata) throws IOException;

	/**
	 * The metadata flattenMetadata wrote into the bytes; null for an unknown id.
	 */
	public AMetadata buildMetadata(ByteBuffer data) throws Exception;
}
