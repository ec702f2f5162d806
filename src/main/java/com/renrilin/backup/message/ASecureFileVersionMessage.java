/*
 * Base for messages whose whole payload is one SecureFileVersion: decoding, encoding and the
 * length figure all delegate to it, and subclasses may override these to add more data.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.manifest.SecureFileVersion;

/**
 * File version message that includes the additional securityKey information.
 */
public abstract class ASecureFileVersionMessage extends ABackupMessage {

	private static final long serialVersionUID = -9051610415317597508L;

	protected SecureFileVersion fileVersion;

	public ASecureFileVersionMessage() {
	}

	public ASecureFileVersionMessage(SecureFileVersion fileVersion) {
		this.fileVersion = fileVersion;
	}

	public SecureFileVersion getFileVersion() {
		return fileVersion;
	}

	@Override
	public void fromBytes(byte[] bytes) {
		fileVersion = new SecureFileVersion(bytes);
	}

	@Override
	public int length() {
		// Passes the same true flag as toBytes, so the reported length matches the serialized
		// array; fileVersion must be set before this is called.
		return fileVersion.toBytesLength(true);
	}

	@Override
	public byte[] toBytes() {
		return fileVersion.toBytes(true);
	}

	@Override
	public int getMessageSizeEstimate() {
		return 16 + (length());
	}

}
