package com.renrilin.crypto;

import com.renrilin.crypto.blowfishj.BlowfishCBCWithPadding;

/**
 * Blowfish with a 128 bit key: the first 16 bytes of the given key.
 */
public class Blowfish128 extends BlowfishCBCWithPadding {

    public Blowfish128(byte[] key) {
        super(key, 128);
    }
}
