/*
 * Round-trips data through the static helpers of the 128-bit Blowfish utility with a fixed key:
 * raw bytes, a serialized object, and the compressed-then-encrypted form.
 */
package com.renrilin.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class Blowfish128CryptoUtilityTest {

	/**
	 * 16 ASCII bytes, which is 128 bits.
	 */
	private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

	@Test
	public void encryptsAndDecryptsBack() throws Exception {
		byte[] plain = "some bytes to keep secret".getBytes(StandardCharsets.UTF_8);
		byte[] encrypted = Blowfish128CryptoUtility.encrypt(KEY, plain);
		// The ciphertext must differ from the input, so a pass-through would fail here.
		assertFalse(Arrays.equals(plain, encrypted));
		assertArrayEquals(plain, Blowfish128CryptoUtility.decrypt(KEY, encrypted));

		assertEquals("an object", Blowfish128CryptoUtility.decryptObject(KEY, Blowfish128CryptoUtility.encryptObject(KEY, "an object")));
		// compressAndEncrypt gzips before encrypting, so decryptAndUncompress gives the bytes back
		assertArrayEquals(plain, Blowfish128CryptoUtility.decryptAndUncompress(KEY, Blowfish128CryptoUtility.compressAndEncrypt(KEY, plain)));
	}
}
