/*
 * An IOException subtype, so callers that catch IOException also catch it; CompressUtility throws
 * it for unreadable gzip or deflate data, keeping the cause.
 */
package com.renrilin.io;

import java.io.IOException;

/**
 * Thrown when data cannot be compressed or uncompressed.
 */
public class CompressionIOException extends IOException {

	private static final long serialVersionUID = 2693577733916226117L;

	public CompressionIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
