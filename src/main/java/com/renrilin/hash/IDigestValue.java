package com.renrilin.hash;

import java.io.Serializable;

/**
 * The result of a digest (a checksum), compared by value.
 */
public interface IDigestValue extends Serializable {

    /**
     * @return the digest bytes
     */
    byte[] getBytes();
}
