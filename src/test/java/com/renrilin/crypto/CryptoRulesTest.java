/*
 * Pins down rules of the crypto helpers that other code depends on. These are Blowfish output
 * sizes and buffer positions, and which exception a wrong key or cut ciphertext raises. They also
 * cover salted password hashes and MD5 values, including the null form written into fixed-size
 * records.
 */
package com.renrilin.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrilin.crypto.blowfishj.BlowfishCBCWithPadding;
import com.renrilin.hash.MD5Digest;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CryptoRulesTest {

    /**
     * 42 bytes, 2 past a multiple of 8, so the cipher has to pad.
     */
    private static final byte[] DATA = "block data that is not a multiple of eight".getBytes(StandardCharsets.UTF_8);

    @Test
    public void blowfishRoundTripsArraysAndBuffersWithinTheOutputSize() throws Exception {
        Blowfish448 cipher = new Blowfish448("password".getBytes(StandardCharsets.UTF_8), 448);
        byte[] encrypted = cipher.encrypt(DATA);
        // getEncryptOutputSize must give the exact length, since the buffer form below allocates
        // by it.
        assertEquals(cipher.getEncryptOutputSize(DATA.length), encrypted.length);
        assertEquals(0, encrypted.length % 8);
        assertArrayEquals(DATA, cipher.decrypt(encrypted));

        // buffer form, as a message header is written and read: both positions advance
        ByteBuffer out = ByteBuffer.allocate(4 + cipher.getEncryptOutputSize(DATA.length));
        // Leaves 4 bytes in front, as a header written before the ciphertext would.
        out.position(4);
        int n = cipher.encrypt(ByteBuffer.wrap(DATA), out);
        assertEquals(encrypted.length, n);
        assertEquals(4 + n, out.position());
        // flip sets the limit to 4 + n, and position 4 skips the header so that decrypt reads only
        // the ciphertext.
        out.flip().position(4);
        // The buffer is sized by getDecryptOutputSize, so only the first DATA.length bytes, the
        // count decrypt returns, are compared.
        ByteBuffer plain = ByteBuffer.allocate(cipher.getDecryptOutputSize(n));
        assertEquals(DATA.length, cipher.decrypt(out, plain));
        assertArrayEquals(DATA, Arrays.copyOf(plain.array(), DATA.length));
    }

    @Test
    public void wrongKeyFailsWithInvalidPaddingAndCutDataWithCryptoException() throws Exception {
        byte[] key = "a data key of fifty-six bytes, as a 448 bit key has.....".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = new Blowfish448(key).encrypt(DATA);
        // the restore falls back to the 128 bit cipher on an InvalidPaddingException
        try {
            // The same key bytes under the 128-bit cipher must fail with InvalidPaddingException.
            new Blowfish128(key).decrypt(encrypted);
            fail();
        } catch (BlowfishCBCWithPadding.InvalidPaddingException expected) {
        }
        try {
            // Dropping 3 bytes must raise a CryptoException other than InvalidPaddingException, so
            // cut data is not taken for a key-size mismatch.
            new Blowfish448(key).decrypt(Arrays.copyOf(encrypted, encrypted.length - 3));
            fail();
        } catch (BlowfishCBCWithPadding.InvalidPaddingException e) {
            fail("not a padding problem: " + e);
        } catch (CryptoException expected) {
        }
    }

    @Test
    public void passwordHashCarriesItsSaltAndChecksOnlyTheRightPassword() {
        String hash = StringHasher.C42.hash("secret");
        // Each hash draws a new salt, so hashing twice differs, while hashing with the salt read
        // back from a hash reproduces it exactly.
        assertNotEquals(hash, StringHasher.C42.hash("secret"));
        assertEquals(hash, StringHasher.C42.hash("secret", StringHasher.C42.getSalt(hash)));
        assertTrue(StringHasher.checkPassword("secret", hash));
        assertFalse(StringHasher.checkPassword("Secret", hash));
        // A string that is not a hash gives false instead of an exception.
        assertFalse(StringHasher.checkPassword("secret", "not a hash"));
    }

    @Test
    public void md5RecordsKeepNullAndChecksumsLeaveBuffersUnmoved() {
        ByteBuffer data = ByteBuffer.wrap("abc".getBytes(StandardCharsets.UTF_8));
        MD5Value md5 = MD5Digest.generateChecksum(data);
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.asHex());
        // Computing the checksum leaves the buffer's position where it was.
        assertEquals(0, data.position());
        assertEquals(md5, new MD5Value(md5.array().clone()));

        ByteBuffer record = ByteBuffer.allocate(32);
        // Two 16-byte values fill the 32-byte record: the first encodes null, the second the
        // digest.
        record.put(MD5Value.toNullBytes(null)).put(MD5Value.toNullBytes(md5)).flip();
        // getMD5Bytes with true reads from the record and advances it, so the second call gets the
        // next value; newMD5Value turns the null form back into null.
        MD5Value missing = MD5Value.newMD5Value(MD5Value.getMD5Bytes(record, true));
        assertNull(missing);
        assertTrue(MD5Value.isNull(missing));
        // isNull holds both for a null reference and for a value built from MD5Value.NULL.
        assertTrue(MD5Value.isNull(new MD5Value(MD5Value.NULL)));
        assertEquals(md5, MD5Value.newMD5Value(MD5Value.getMD5Bytes(record, true)));
    }
}
