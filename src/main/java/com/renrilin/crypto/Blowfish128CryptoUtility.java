package com.renrilin.crypto;

import com.renrilin.io.CompressUtility;
import com.renrilin.jna.openssl.Blowfish128OpenSSL;
import com.renrilin.utils.ByteArray;

import java.io.IOException;
import java.util.HashMap;

/**
 * Blowfish helpers that keep one OpenSSL cipher instance per distinct key and reuse it across
 * calls and threads for the life of the class.
 */
public class Blowfish128CryptoUtility
{
    @SuppressWarnings("synthetic-access")
    private static BlowfishCache blowfishCache = new BlowfishCache();

    /**
     * Decrypt an Object<br>
     * This method will decrypt a byte[], then uncompress and deserialize it.
     * 
     * @param key the key to use for decrypting <code>bytesToDecrypt</code>
     * @param bytesToDecrypt the bytes to decrypt
     * @return the decrypted data
     * @throws IOException
     * @throws ClassNotFoundException
     * @throws CryptoException
     */
    public static Object decryptObject(byte[] key, byte[] bytesToDecrypt) throws IOException, ClassNotFoundException,
        CryptoException
    {
        // Undoes encryptObject in reverse order: decrypt first, then uncompress and deserialize.
        return CompressUtility.uncompressObject(decrypt(key, bytesToDecrypt));
    }

    /**
     * Encrypt an Object<br>
     * This method will serialize and compress objectToEncrypt into a byte[], then encrypt it
     * 
     * @param key the key to use to encrypt <code>objectToEncrypt</code> with
     * @param objectToEncrypt the object to encrypt
     * @return the bytes that are the result of the encryption
     * @throws IOException
     * @throws CryptoException
     */
    public static byte[] encryptObject(byte[] key, Object objectToEncrypt) throws IOException, CryptoException
    {
        // Serialize and compress before encrypting; decryptObject reverses these steps.
        return encrypt(key, CompressUtility.compressObject(objectToEncrypt));
    }

    /**
     * Decrypt an buffer
     * 
     * @param key the key to use for decrypting <code>bytesToDecrypt</code>
     * @param bytesToDecrypt the bytes to decrypt
     * @return the decrypted data
     * @throws CryptoException
     */
    public static byte[] decrypt(byte[] key, byte[] bytesToDecrypt) throws CryptoException
    {
        // Equal key bytes return the same cached instance, so every caller using that key shares
        // it.
        Blowfish128OpenSSL instance = blowfishCache.getInstance(key);

        // The cached OpenSSL cipher instance is shared, so its use is serialized.
        synchronized (instance)
        {
            return instance.decrypt(bytesToDecrypt);
        }
    }

    public static int getDecryptOutputSize(byte[] key, int inputLen) throws CryptoException
    {
        Blowfish128OpenSSL instance = blowfishCache.getInstance(key);
        // Locked for the same reason as in decrypt: the instance is shared by all callers with
        // this key.
        synchronized (instance)
        {
            return instance.getDecryptOutputSize(inputLen);
        }
    }

    /**
     * Encrypt an buffer
     * 
     * @param key the key to use to encrypt <code>bytesToEncrypt</code> with
     * @param bytesToEncrypt the bytes to encrypt
     * @return the bytes that are the result of the encryption
     * @throws CryptoException
     */
    public static byte[] encrypt(byte[] key, byte[] bytesToEncrypt) throws CryptoException
    {
        Blowfish128OpenSSL instance = blowfishCache.getInstance(key);

        // The cached OpenSSL cipher instance is shared, so its use is serialized.
        synchronized (instance)
        {
            return instance.encrypt(bytesToEncrypt);
        }
    }

    public static int getEncryptOutputSize(byte[] key, int inputLen) throws CryptoException
    {
        Blowfish128OpenSSL instance = blowfishCache.getInstance(key);
        synchronized (instance)
        {
            return instance.getEncryptOutputSize(inputLen);
        }
    }

    /**
     * Decrypts the bytes, then gunzips the result.
     * 
     * @param key the key to use for decrypting <code>bytes</code>
     * @param bytes the bytes to decrypt
     * @return the decrypted and decompressed data
     * @throws CryptoException
     * @throws IOException
     */
    public static byte[] decryptAndUncompress(byte[] key, byte[] bytes) throws CryptoException, IOException
    {
        return CompressUtility.decompressGzip(decrypt(key, bytes));
    }

    /**
     * Gzips the bytes, then encrypts the result.
     * 
     * @param key the key to use to encrypt <code>bytes</code> with
     * @param bytes the bytes to encrypt
     * @return the bytes that are the result of the encryption
     * @throws CryptoException
     * @throws IOException
     */
    public static byte[] compressAndEncrypt(byte[] key, byte[] bytes) throws CryptoException, IOException
    {
        return encrypt(key, CompressUtility.compressGzip(bytes));
    }

    /**
     * Maps key contents to cipher instances. Entries are only ever added, never removed, so each
     * key's instance lives as long as the class.
     */
    private static class BlowfishCache
    {
        private final HashMap<ByteArray, Blowfish128OpenSSL> cache = new HashMap<ByteArray, Blowfish128OpenSSL>();

        public BlowfishCache()
        {
        }

        /**
         * Synchronized so two threads arriving with the same new key cannot both create and store
         * an instance.
         */
        public synchronized Blowfish128OpenSSL getInstance(byte[] key) throws CryptoException
        {
            // Raw byte[] map keys compare by identity, hence the ByteArray wrapper around the key
            // bytes.
            ByteArray mapKey = new ByteArray(key);

            Blowfish128OpenSSL blowfish = cache.get(mapKey);
            if (blowfish == null)
            {
                // If construction throws CryptoException, nothing is cached and the next call
                // tries again.
                blowfish = new Blowfish128OpenSSL(key);
                cache.put(mapKey, blowfish);
            }

            return blowfish;
        }
    }
}
