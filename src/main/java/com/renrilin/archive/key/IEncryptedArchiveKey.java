package com.renrilin.archive.key;

/**
 * An archive's data key as the destination keeps it: encrypted, so that only the owner can unwrap it (see the
 * target archive properties' secure data key).
 */
public interface IEncryptedArchiveKey {
}
