package com.renrilin.backup.handler;

/**
 * A restored block's checksum did not match the one recorded when it was backed up.
 */
public class BlockChecksumFailedException extends Exception {

	private static final long serialVersionUID = -8281420972088231327L;

	public BlockChecksumFailedException(String message) {
		super(message);
	}
}
