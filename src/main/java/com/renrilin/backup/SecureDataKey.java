/*
 * Wraps a data key sealed with a password. The stored bytes are the UTF-8 form of a base64 string
 * whose decoded layout is a 4-byte big-endian length, then the Blowfish-encrypted key, then the
 * salted password hash. create builds that layout, and getDataKey reverses it, checking the
 * password against the hash before decrypting. toProperty and fromProperty move the same bytes to
 * and from a string unchanged.
 */
package com.renrilin.backup;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyEncryptor;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.StringHasher;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.Base64;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Utf8;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

/**
 * Secure form of a data key: the key encrypted with a password, stored base64 encoded together with the salted hash of
 * the password. The plain DataKey is only recovered with the matching password.
 */
public class SecureDataKey extends ByteArray implements Serializable, IEncryptedArchiveKey {

   private static final long serialVersionUID = -2723823873703379858L;
   private final static Logger log = Logger.getLogger(SecureDataKey.class.getName());
   /**
    * Shared by both directions, so encoding and decoding use the same Base64 settings.
    */
   final static Base64 encoder = new Base64();

   public SecureDataKey(byte[] keyBytes) {
      super(keyBytes);
   }

   public DataKey getDataKey(String password) {
      return getDataKey(password, true);
   }

   public DataKey getDataKey(String password, boolean require448) {
      // A password without a value, per LangUtils.hasValue, yields null without decoding anything.
      if (!LangUtils.hasValue(password)) {
         return null;
      }
      try {
         byte[] decodedBytes = encoder.decode(new String(array(), "UTF-8"));
         ByteBuffer buf = ByteBuffer.wrap(decodedBytes);
         int size = buf.getInt();
         // A length outside 1..255 means a corrupt value. A length beyond the remaining bytes
         // would instead fail in buf.get, and both cases end up wrapped below.
         if (size < 1 || size > 255) {
            throw new RuntimeException("Invalid security key, bad size - " + size);
         }
         // encrypted key
         byte[] encryptedKeyBytes = new byte[size];
         buf.get(encryptedKeyBytes, 0, size);
         // salt and hashed password
         byte[] hashBytes = new byte[buf.remaining()];
         buf.get(hashBytes);
         String correctHashSalt = new String(hashBytes, "UTF-8");
         byte[] salt = StringHasher.C42.getSalt(correctHashSalt);
         String hash = StringHasher.C42.hash(password, salt);
         // A wrong password returns null here, while damaged data throws, so callers can tell the
         // two apart.
         if (!correctHashSalt.equals(hash)) {
            return null;
         }
         // The password bytes themselves are the Blowfish key, matching create.
         Blowfish448 decrypter = new Blowfish448(password.getBytes("UTF-8"), 448);
         byte[] keyBytes = decrypter.decrypt(encryptedKeyBytes);
         return new DataKey(keyBytes, require448);
      } catch (Throwable e) {
         throw new DebugRuntimeException("Unable to decrypt private security key, " + e.getMessage(), e);
      }
   }

   public static SecureDataKey create(DataKey privateKey, String password) {
      if (privateKey == null) {
         return null;
      }
      byte[] bytes = privateKey.array();
      try {
         String hash = StringHasher.C42.hash(password);
         byte[] hashBytes = hash.getBytes("UTF-8");
         // Keys already at least KEY_LENGTH long are encrypted as they are; shorter ones are
         // copied into a zero-filled array first.
         if (bytes.length < DataKey.KEY_LENGTH) {
            // pad the key with zeros up to 56 bytes (448 bits)
            byte[] newKey = new byte[DataKey.KEY_LENGTH];
            System.arraycopy(bytes, 0, newKey, 0, bytes.length);
            log.info("Extend key to 56 bytes (448 bit)");
            bytes = newKey;
         }
         Blowfish448 encrypter = new Blowfish448(password.getBytes("UTF-8"), 448);
         byte[] keyBytes = encrypter.encrypt(bytes);
         // Example: a 64-byte ciphertext and a 40-byte hash give a 108-byte buffer that begins
         // with the int 64, which is the layout getDataKey parses.
         ByteBuffer buf = ByteBuffer.allocate(4 + keyBytes.length + hashBytes.length);
         buf.putInt(keyBytes.length);
         buf.put(keyBytes);
         buf.put(hashBytes);
         String b64Encoded = encoder.encodeWithoutNewlines(buf.array());
         keyBytes = Utf8.getBytes(b64Encoded);
         return new SecureDataKey(keyBytes);
      } catch (Throwable e) {
         throw new DebugRuntimeException("Unable to generate private encryption security key, " + e.getMessage(), e);
      }
   }

   public static SecureDataKey generateKey(String password) {
      DataKey privateKey = new DataKey();
      SecureDataKey key = SecureDataKey.create(privateKey, password);
      return key;
   }

   /** The key opened by the encryptor (e.g. the password-based one), null when it cannot open it. */
   public IArchiveKey getArchiveKey(IArchiveKeyEncryptor encryptor) {
      // Delegates entirely to the encryptor, which receives this sealed key.
      return encryptor.decrypt(this);
   }

   public static SecureDataKey fromProperty(String prop) {
      byte[] bytes = Utf8.getBytes(prop);
      return new SecureDataKey(bytes);
   }

   public String toProperty() {
      String prop = Utf8.newString(array());
      return prop;
   }

   @Override
   public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
      if (length() > 0) {
         buffer.append("checksum=").append(getChecksum().asHex());
         // Size is reported in bits of the stored encoded bytes, not of the plain key, so 100
         // stored bytes print as size=800.
         buffer.append(", size=").append(length() * 8);
      } else {
         buffer.append("EMPTY");
      }
      buffer.append(" ]");
      return buffer.toString();
   }
}
