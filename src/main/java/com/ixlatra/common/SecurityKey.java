/*
 * Holds a key as Base64 text that wraps a length-prefixed encrypted key plus a salted hash of the
 * password that encrypted it. buildEncryptedKey and generateKey produce that layout. getKey checks
 * a password against the stored hash and then reverses the layout. The no-argument forms use
 * KEY1_PASSWORD as the password. Ordering, equality, hashing and startsWith all work on the
 * encoded bytes, never on the decrypted key.
 */
package com.ixlatra.common;

import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.StringHasher;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.Serializer;
import com.renrilin.utils.Base64;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityKey implements Serializable, Comparable<SecurityKey> {

	private static final Logger log = Logger.getLogger(SecurityKey.class.getName());

	private static final long serialVersionUID = 2623984861690876264L;

	/**
	 * The shorter of two encoded keys must be at least this many bytes (16) before startsWith will
	 * report a prefix match.
	 */
	private static final int MIN_KEY_LEN_IN_BYTES = 128 / 8;

	private static final Base64 encoder = new Base64();

	public static final int KEY_LEN_IN_BITS = 448;
	/**
	 * 448 bits is 56 bytes, the key size that generateKey asks for.
	 */
	public static final int KEY_LEN_IN_BYTES = KEY_LEN_IN_BITS / 8;
	public static final String KEY1_PASSWORD = "KEY1_PASSWORD_PLACEHOLDER";

	/*
	 * Base64 of the length-prefixed encrypted key followed by the salted password hash
	 */
	private final byte[] bytes;

	/**
	 * The constructor always sets this to false, and no method in the class reads it.
	 */
	@Deprecated
	private final boolean privateKey;

	/**
	 * The array is stored as given, so later changes by the caller show through getBytes, equality
	 * and hashing.
	 */
	public SecurityKey(byte[] keyBytes) {
		this.bytes = keyBytes;
		this.privateKey = false;
	}

	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * Returns null for an empty password or for one whose salted hash differs from the stored one.
	 * A malformed stored value throws DebugRuntimeException instead.
	 */
	public byte[] getKey(String password) {
		if (!LangUtils.hasValue(password)) {
			return null;
		}

		try {
			byte[] decodedBytes = encoder.decode(new String(bytes, "UTF-8"));

			// ByteBuffer reads big-endian by default, matching putInt in buildEncryptedKey. The
			// first four bytes give the encrypted length, and whatever follows that many bytes is
			// the hash text.
			ByteBuffer buf = ByteBuffer.wrap(decodedBytes);
			int size = buf.getInt();
			byte[] encryptedKeyBytes = new byte[size];
			buf.get(encryptedKeyBytes, 0, size);
			byte[] hashBytes = new byte[buf.remaining()];
			buf.get(hashBytes);
			String correctHashSalt = new String(hashBytes, "UTF-8");

			// The salt is recovered from the stored hash so that the given password is hashed the
			// same way. Only an exact string match lets decryption go ahead.
			byte[] salt = StringHasher.C42.getSalt(correctHashSalt);
			String hash = StringHasher.C42.hash(password, salt);
			if (!correctHashSalt.equals(hash)) {
				return null;
			}

			Blowfish448 decrypter = new Blowfish448(password.getBytes("UTF-8"), KEY_LEN_IN_BITS);
			byte[] keyBytes = decrypter.decrypt(encryptedKeyBytes);

			return keyBytes;
		} catch (Throwable e) {
			throw new DebugRuntimeException("Unable to decrypt private security key, " + e.getMessage(), e);
		}
	}

	public int size() {
		return (bytes != null) ? bytes.length : 0;
	}

	/**
	 * Returns null when the file is missing, silently. It also returns null when reading or
	 * deserializing fails, after logging a warning.
	 */
	@Deprecated
	public static SecurityKey load(String filename) {
		try {
			byte[] bytes = FileUtility.readBytes(filename);
			return (SecurityKey) Serializer.unserialize(bytes);
		} catch (FileNotFoundException e) {
			// bury this, this is OK
		} catch (Throwable e) {
			log.log(Level.WARNING, "Unable to load SecurityKey, " + e, e);
		}

		return null;
	}

	/*
	 * Decrypt this key with the default password and re-encrypt it with the given password.
	 */
	public SecurityKey buildEncryptedKey(String password) {
		// This is null when this key does not open with KEY1_PASSWORD, so only keys built under
		// that password can be re-encrypted here.
		byte[] keyBytes = getKey(KEY1_PASSWORD);
		if (keyBytes != null) {
			return buildEncryptedKey(keyBytes, password);
		}
		return null;
	}

	/**
	 * Example: a 64-byte cipher text and a 30-byte hash give a 98-byte buffer laid out as the
	 * 4-byte length, the cipher text, then the hash. The buffer is then Base64-encoded without
	 * newlines so that getKey can split it again.
	 */
	public static SecurityKey buildEncryptedKey(byte[] bytes, String password) {
		try {
			String hash = StringHasher.C42.hash(password);
			byte[] hashBytes = hash.getBytes("UTF-8");

			Blowfish448 encrypter = new Blowfish448(password.getBytes("UTF-8"), KEY_LEN_IN_BITS);
			byte[] keyBytes = encrypter.encrypt(bytes);

			ByteBuffer buf = ByteBuffer.allocate(4 + keyBytes.length + hashBytes.length);
			buf.putInt(keyBytes.length);
			buf.put(keyBytes);
			buf.put(hashBytes);

			keyBytes = encoder.encodeWithoutNewlines(buf.array()).getBytes("UTF-8");

			return new SecurityKey(keyBytes);
		} catch (Throwable e) {
			throw new DebugRuntimeException("Unable to generate private encryption security key, " + e.getMessage(), e);
		}
	}

	public static SecurityKey generateKey() {
		return generateKey(KEY1_PASSWORD);
	}

	public static SecurityKey generateKey(String password) {
		// A random 56-byte key, stored encrypted under the given password.
		byte[] bytes = Blowfish448.generateKey(KEY_LEN_IN_BITS);
		return buildEncryptedKey(bytes, password);
	}

	public boolean startsWith(SecurityKey o) {
		if (o == null) {
			return false;
		}
		// Only encoded bytes are compared, so a match means one encoded form begins with the
		// other, and never when the shorter one is under 16 bytes.
		int minLen = Math.min(bytes.length, o.bytes.length);
		if (minLen < MIN_KEY_LEN_IN_BYTES) {
			log.warning("One of the keys is not the minimum length! this=" + this + ", other=" + o);
			return false;
		}
		return ByteArray.startsWith(bytes, o.bytes);
	}

	public int compareTo(SecurityKey o) {
		if (o == null) {
			// A null argument sorts after this key.
			return -1;
		}
		return ByteArray.compare(bytes, o.bytes);
	}

	public boolean equals(SecurityKey sk) {
		// Use compareTo's logic
		return compareTo(sk) == 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SecurityKey) {
			return equals((SecurityKey) obj);
		}
		// Objects that are not SecurityKey fall back to identity, which is false for any other
		// type.
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
		// Reports the encoded size in bits and a hash of the text, so the key text itself is not
		// printed.
		buffer.append("size=").append(size() * 8);
		buffer.append(", hash=").append(new String(bytes).hashCode());
		buffer.append(" ]");
		return buffer.toString();
	}
}
