/*
 * Builds both cipher pairs once, in the constructor, from a single read of the data key's raw
 * bytes, and afterwards only looks them up by code. The key object is kept so it can be handed
 * back unchanged.
 */
package com.renrilin.backup;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.CipherPair;

import java.util.EnumMap;
import java.util.Map;

/**
 * The ciphers of an archive, made from its data key: one cipher pair for each cipher code. The code of a block or
 * of an encrypted path says which pair encrypted it.
 */
public class BackupCiphers {

    /**
     * The cipher a block or path was encrypted with.
     */
    public enum CipherCode {
        BLOWFISH_128,
        BLOWFISH_448
    }

    private final IArchiveKey dataKey;
    /**
     * EnumMap keeps the codes in declaration order, so toString lists BLOWFISH_128 before
     * BLOWFISH_448.
     */
    private final Map<CipherCode, CipherPair> cipherPairs = new EnumMap<CipherCode, CipherPair>(CipherCode.class);

    public BackupCiphers(IArchiveKey dataKey) {
        this.dataKey = dataKey;
        final byte[] rawKey = dataKey.getRawKey();
        cipherPairs.put(CipherCode.BLOWFISH_128, new Blowfish128(rawKey));
        cipherPairs.put(CipherCode.BLOWFISH_448, new Blowfish448(rawKey));
    }

    /**
     * @return the cipher of an enterprise plan's archive: the strongest one
     */
    public static CipherCode getCipherCodeEnterprise() {
        return CipherCode.BLOWFISH_448;
    }

    public IArchiveKey getDataKey() {
        return dataKey;
    }

    /**
     * @return the pair for the code, or null when there is none
     */
    public CipherPair getCipherPair(CipherCode cipherCode) {
        // Both codes are always filled, so null comes only from a null code.
        return cipherPairs.get(cipherCode);
    }

    /**
     * @return the 128-bit pair, which blocks of unknown type were encrypted with
     */
    public CipherPair getDefaultCipherPair128() {
        return cipherPairs.get(CipherCode.BLOWFISH_128);
    }

    @Override
    public String toString() {
        // Gives "BackupCiphers[[BLOWFISH_128, BLOWFISH_448]]", which shows only the codes and
        // never key material.
        return "BackupCiphers[" + cipherPairs.keySet() + "]";
    }
}
