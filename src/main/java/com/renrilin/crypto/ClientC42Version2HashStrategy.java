/*
 * Supplies the PBKDF2 pieces a HashStrategy needs. It derives the hash with PKCS#5 version 2 over
 * HMAC-SHA512 and renders both hash and salt as Base64 without whitespace. isValidHash accepts a
 * stored string only if it has exactly two Base64 parts separated by a colon.
 */
package com.renrilin.crypto;

import com.renrilin.utils.Base64;
import com.renrilin.utils.LangUtils;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

class ClientC42Version2HashStrategy extends HashStrategy
{
    private static final long serialVersionUID = 3665093674267705078L;

    public ClientC42Version2HashStrategy()
    {
    }

    @Override
    String finalizePassword(byte[] hash)
    {
        return Base64.encodeWithoutWhitespace(hash);
    }

    @Override
    String finalizeSalt(byte[] salt)
    {
        return Base64.encodeWithoutWhitespace(salt);
    }

    @Override
    byte[] hash(byte[] password, byte[] salt, int iterations)
    {
        PBEParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA512Digest());
        generator.init(password, salt, iterations);
        // The length is given in bits, so 512 yields a 64-byte key, the same size as one SHA-512
        // output.
        KeyParameter params = (KeyParameter) generator.generateDerivedParameters(512);
        return params.getKey();
    }

    @Override
    public boolean isValidHash(String hashSalt)
    {
        if (LangUtils.hasValue(hashSalt))
        {
            String[] hashAndSalt = hashSalt.split(":");
            // split drops trailing empty strings, so "abc:" gives one part and is rejected, and
            // "a:b:c" gives three parts and is rejected as well.
            return hashAndSalt.length == 2 && Base64.isValid(hashAndSalt[0])
                    && Base64.isValid(hashAndSalt[1]);
        }
        return false;
    }
}
